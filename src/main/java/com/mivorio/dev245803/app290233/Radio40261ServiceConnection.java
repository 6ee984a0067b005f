/*
 * Binds Radio40261 to the audio service. On connection it stores the service, sets serviceBound,
 * refreshes the playback controls and restarts progress updates when this playlist is paused, then
 * reconciles the playlists. Disconnection clears only the flag.
 */
package com.mivorio.dev245803.app290233;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio40261ServiceConnection implements ServiceConnection {

	final Radio40261 radio;

	Radio40261ServiceConnection(Radio40261 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name,
			IBinder binder) {
		// The cast assumes a ServiceBinder; any other binder throws ClassCastException.
		radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
		radio.serviceBound = true;
		// updatePlaybackUi runs before reconciliation, so it sees the service's playlist as it was
		// at binding.
		radio.updatePlaybackUi();
		if (radio.audioService != null && radio.isPlayingOurPlaylist()
				&& radio.audioService.getState() == PlaybackState.Paused)
			radio.startProgressUpdates();
		if (radio.playlist != null && radio.audioService != null) {
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			// A missing or empty service playlist is replaced by ours. A matching one is adopted
			// instead, so the activity, the service and the adapter share one instance. Any other
			// playlist stays in the service and ours is kept.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				radio.audioService.setPlaylist(radio.playlist);
				// reload runs on both branches that change a playlist, after the service's
				// playlist is set or the activity adopts it. A mismatch calls nothing.
				radio.audioService.reload();
			} else if (radio.playlist.isSamePlaylist(servicePlaylist)) {
				radio.playlist = servicePlaylist;
				radio.audioService.reload();
				PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its reference.
		radio.serviceBound = false;
	}
}
