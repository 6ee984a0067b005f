/*
 * Works in two steps: openConnection opens a GET and checks its status, then saveToFile streams
 * the body to disk. saveToFile always disconnects, whether the copy ends, fails or is cancelled.
 * Progress goes to the listener in steps of PROGRESS_STEP bytes and once more at the end. The
 * listener's cancelled flag is polled between reads. isContentTypeUnacceptable lets a caller check
 * the type of the answer between the two steps.
 */
package com.mivorio.dev245803.app290233;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/** HTTP download helpers of FileDownloader. */
final class HttpDownloadUtils {

    /** Progress is reported after each this many bytes */
    private static final int PROGRESS_STEP = 64 * 1024;

    private HttpDownloadUtils() {
    }

    /**
     * Opens a GET connection and reads its status.
     * @param acceptHeader Accept: value, or null to send none
     * @param userAgent User-Agent: value, or null for the default
     * @throws IOException when the uri is not HTTP(S), the server cannot be reached or it does
     *         not answer 2xx
     */
    static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        if (!(connection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP uri: " + uri);
        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
            conn.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            conn.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request. A non-2xx answer is disconnected before the throw, so
        // a caller only ever receives an open 2xx connection.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + uri);
        }
        return conn;
    }

    /** True when the response's content type (without parameters) is one of mimeTypes */
    static boolean isContentTypeUnacceptable(HttpURLConnection conn, Collection mimeTypes) {
        String contentType = conn.getContentType();
        if (contentType == null)
            return false;
        // Parameters after ';' are cut, and the rest is trimmed and lower-cased. For example,
        // "Text/HTML; charset=UTF-8" becomes "text/html" and matches "TEXT/html" in the
        // collection. A missing content type matches nothing.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (Object mimeType : mimeTypes) {
            if (mimeType != null && contentType.equals(mimeType.toString().toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Saves the response body to file, reporting progress, and disconnects. The body goes to a
     * ".part" file first, renamed to file when complete; a failed or cancelled copy is deleted,
     * so file only ever holds a whole download.
     */
    static void saveToFile(HttpURLConnection conn, File file, DownloadProgressListener listener)
            throws IOException {
        File partFile = new File(file.getPath() + ".part");
        File parent = file.getParentFile();
        if (parent != null)
            parent.mkdirs();
        // getContentLength is -1 when the server sends no length, so the listener then gets a
        // total of -1.
        long total = conn.getContentLength();
        long done = 0;
        long reported = 0;
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = conn.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[8192];
            int n;
            // The cancelled flag is checked before each read, so a cancel stops the copy within
            // one 8 KiB buffer.
            while (!listener.cancelled && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // With full 8 KiB reads, a 64 KiB step reports after every eighth buffer, at
                // 65536, 131072 bytes and so on.
                if (done - reported >= PROGRESS_STEP) {
                    reported = done;
                    listener.onProgress(done, total);
                }
            }
            // The part file is closed before the rename, and out is set to null so that the
            // finally block does not close it a second time.
            out.close();
            out = null;
            // A cancelled copy skips the rename and returns without an exception; the finally
            // block then deletes the part file.
            if (!listener.cancelled) {
                listener.onProgress(done, total);
                // This reads as (the old file exists and cannot be deleted) or (the rename fails);
                // either case throws, and the part file is removed afterwards.
                if (file.exists() && !file.delete() || !partFile.renameTo(file))
                    throw new IOException("Could not write " + file);
                complete = true;
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the copy failed already
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
            conn.disconnect();
            // complete is set only after the rename, so every earlier exit, whether by exception
            // or by cancel, removes the partial file.
            if (!complete)
                partFile.delete();
        }
    }
}
