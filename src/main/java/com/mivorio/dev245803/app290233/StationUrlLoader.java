/*
 * Runs on a background thread of AsyncTask: a playlist URL is read through PlaylistUrlLoader and
 * its first two stream URLs are kept, while any other URL is passed through. The result is always
 * a two-element array, so onPostExecute can hand both slots to the listener on the UI thread
 * without checks.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Looks up where a station's stream can be reached before a reconnect and hands the URLs to a
 * {@link StreamUrlListener}: for a playlist URL the first and second stream it names (read anew;
 * "" for none), for a stream URL that URL itself and no fallback.
 */
final class StationUrlLoader extends AsyncTask<String, Void, String[]> implements Cancellable {
    final Context context;
    final StreamUrlListener listener;

    StationUrlLoader(Context context, StreamUrlListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... stationUrls) {
        String stationUrl = stationUrls[0];
        if (!PlaylistUrlLoader.isPlaylistUrl(stationUrl)) {
            // A plain stream URL needs no lookup; "" in the second slot means no fallback.
            return new String[] { stationUrl, "" };
        }
        List<String> urls = PlaylistUrlLoader.readStreamUrls(context, stationUrl);
        // A playlist naming one stream gives [that URL, ""]; one naming none gives ["", ""].
        return new String[] {
                urls.size() > 0 ? urls.get(0) : "",
                urls.size() > 1 ? urls.get(1) : ""
        };
    }

    @Override
    protected void onPostExecute(String[] urls) {
        listener.applyStationUrl(urls[0], urls[1]);
    }
}
