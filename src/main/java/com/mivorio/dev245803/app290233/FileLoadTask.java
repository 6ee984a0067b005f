/*
 * Runs as an AsyncTask: doInBackground reads the tags off the main thread, and onPostExecute hands
 * the result to the listener on the main thread. The form of the input decides how the retriever
 * is pointed at the file. The retriever is released in every case, whether the read works or not.
 */
package com.mivorio.dev245803.app290233;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of an audio file, given as a web URL, a file URI or a path,
 * and hands them to a {@link TrackInfoListener}: {@link TrackInfo#empty()} when they cannot be
 * read.
 */
final class FileLoadTask extends AsyncTask<String, Void, TrackInfo> implements Cancellable {
    final TrackInfoListener listener;

    FileLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Web URLs go through the overload that takes request headers, here with no extra
                // headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file:")) {
                // A file: URI is reduced to its path, since the one-string overload expects a
                // path.
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            release(retriever);
        }
    }

    /** The artist, album and year tags of the retriever's file; the empty info when it has none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // extractMetadata gives null for a missing tag. The shared empty info is returned only
        // when all three tags are missing; otherwise the missing ones stay null in the TrackInfo.
        if (artist == null && album == null && year == null) {
            return TrackInfo.empty();
        }
        return new TrackInfo("", artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Errors from release are swallowed, so the call in the finally block cannot replace
            // the result of doInBackground.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onInfoLoaded(info);
    }
}
