/*
 * On bind, stores the audio service on the activity, updates the playback UI, starts the progress
 * indicator if needed, and then reconciles the activity's playlist with the service's. A service
 * that already holds a non-empty matching playlist keeps its list, and the activity and adapter
 * adopt it; a service holding no list or an empty one is given the activity's playlist. Both paths
 * call reload, while a different non-empty playlist in the service is left untouched.
 */
package com.mivorio.dev245803.app290233;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio40263ServiceConnection implements ServiceConnection {
    final Radio40263 radio;

    Radio40263ServiceConnection(Radio40263 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioService> b = (ServiceBinder<AudioService>) binder;
        radio.audioService = b.getService();
        radio.serviceBound = true;
        // updatePlaybackUi runs only after audioService and serviceBound are set, so it can read
        // the service state.
        radio.updatePlaybackUi();
        // A service paused on this playlist starts the pause blinker; playback itself is not resumed.
        if (radio.audioService != null) {
            if (radio.isPlaylistActive() && radio.audioService.getState() == PlaybackState.Paused) {
                radio.startProgressIndicator();
            }
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist currentList = radio.audioService.getPlaylist();
            // If the service holds a non-empty copy of this playlist, the service's list replaces the
            // activity's list and the adapter's list.
            if (currentList != null && currentList.size() != 0) {
                if (radio.playlist.isSamePlaylist(currentList)) {
                    // Adopting the service's instance makes the activity and the adapter share the
                    // very list the service plays.
                    radio.playlist = currentList;
                    radio.audioService.reload();
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentList);
                    }
                }
            } else {
                // The service has nothing to play yet, so it takes the activity's playlist and
                // reloads it.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.reload();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference after a disconnect.
        radio.serviceBound = false;
    }
}
