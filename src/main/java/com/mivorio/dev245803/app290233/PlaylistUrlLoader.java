/*
 * Resolves the stream on an AsyncTask background thread. readStreamUrls expands the URL as a
 * one-entry PLAYLIST through PlaylistBuilder and collects the resulting track URIs; doInBackground
 * keeps the first. onPostExecute then hands the TrackInfo to the listener on the main thread.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Resolves a live stream given as a playlist URL (.pls / .m3u) to the stream URL it names first,
 * and hands it to a {@link TrackInfoListener} as the info's URL: {@link TrackInfo#empty()} when
 * the playlist cannot be read or names no stream.
 */
final class PlaylistUrlLoader extends AsyncTask<String, Void, TrackInfo> implements Cancellable {
    final Context context;
    final TrackInfoListener listener;

    PlaylistUrlLoader(Context context, TrackInfoListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** True for the URL of a playlist file (.pls or .m3u) rather than of a stream. */
    static boolean isPlaylistUrl(String url) {
        // Query and fragment are removed first, so ".../radio.pls?id=3" still counts as a
        // playlist.
        String path = url.toLowerCase(Locale.US).replaceAll("[?#].*$", "");
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    /** The stream URLs a playlist file names, in its order; none when it cannot be read. */
    static List<String> readStreamUrls(Context context, String playlistUrl) {
        // The builder has no id or folder, so a non-web name is opened from the assets root; a
        // read failure is logged and leaves the list empty.
        Playlist playlist = new PlaylistBuilder(context)
                .addTracks(new String[] { playlistUrl }, new String[] { "" }, new String[] { "" },
                        new String[] { TrackType.PLAYLIST.name() })
                .build();
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            urls.add(playlist.getItem(i).getUri());
        }
        return urls;
    }

    @Override
    protected TrackInfo doInBackground(String... playlistUrls) {
        List<String> urls = readStreamUrls(context, playlistUrls[0]);
        // Only the first URL is used; any later ones are ignored.
        return urls.isEmpty() ? TrackInfo.empty() : new TrackInfo(urls.get(0), "", "", "");
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onInfoLoaded(info);
    }
}
