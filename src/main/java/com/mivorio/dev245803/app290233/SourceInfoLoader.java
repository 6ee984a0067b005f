/*
 * Runs on a background thread of AsyncTask: the stats page URL is built from the stream URL's
 * protocol, host and port, fetched with a 15 second connect and read timeout, read as text and
 * parsed by ListenerStats.parse. Every failure, including a malformed URL or an unparsable page,
 * ends in empty stats rather than an exception. onPostExecute then passes the result to the
 * listener on the UI thread; AsyncTask skips onPostExecute for a cancelled task.
 */
package com.mivorio.dev245803.app290233;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast (v1) stats of a live stream from its server's /7.html page and hands them
 * to an {@link InfoListener}: {@link ListenerStats#empty()} when the page cannot be read. Nothing
 * is handed over once cancelled.
 */
final class SourceInfoLoader extends AsyncTask<String, Void, ListenerStats> implements Cancellable {
    final InfoListener listener;

    SourceInfoLoader(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            URL statsUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            // The server answers with its stats page only to a browser; an answer other than 2xx
            // throws, which gives the empty stats.
            HttpURLConnection connection = HttpDownloadUtils.openConnection(statsUrl.toString(), null, "Mozilla/5.0", 15000, 15000);
            try {
                ListenerStats stats = ListenerStats.parse(read(connection.getInputStream()));
                // parse returning null is treated like an unreadable page.
                return stats != null ? stats : ListenerStats.empty();
            } finally {
                // Disconnecting in finally releases the connection whether parsing succeeds or
                // throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad stream URL also ends here.
            return ListenerStats.empty();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The read happens before the size test, so the chunk read once 65536 bytes are
            // buffered is dropped; the text stays under 65536 + 4096 bytes.
            while ((count = in.read(buffer)) != -1 && out.size() < 65536) {
                out.write(buffer, 0, count);
            }
            // ISO-8859-1 maps every byte to one character, so decoding never fails on stray bytes.
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        listener.onInfoLoaded(stats);
    }
}
