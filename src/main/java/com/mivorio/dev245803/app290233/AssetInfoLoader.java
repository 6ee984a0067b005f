/*
 * Background task that reads an asset's tags with MediaMetadataRetriever and delivers them to the
 * listener on the main thread.
 */
package com.mivorio.dev245803.app290233;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags (artist, album, year) of an audio file in the assets and hands them to a
 * {@link TrackInfoListener}: {@link TrackInfo#empty()} when they cannot be read. The descriptor is
 * closed afterwards.
 */
final class AssetInfoLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancellable {
    final TrackInfoListener listener;

    AssetInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the track's bytes out of the packed asset file that holds it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileLoadTask.readTags(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // Runs on every path, so the retriever is released and the descriptor closed even when
            // reading fails.
            FileLoadTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the UI thread; AsyncTask skips it for a cancelled task, so a cancelled load
        // never reaches the listener.
        listener.onInfoLoaded(info);
    }
}
