/*
 * Binds the Radio40260 activity to the audio service. On connection it stores the service, marks
 * it bound, refreshes the now-playing text and starts the paused-time indicator when needed. It
 * then reconciles the activity's playlist with the service's. The activity keeps its own playlist
 * unless the service holds a matching one; in that case the activity and the list adapter switch
 * to the service's instance. Disconnection only clears audioConnected.
 */
package com.mivorio.dev245803.app290233;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio40260ServiceConnection implements ServiceConnection {
	final Radio40260 radio;

	Radio40260ServiceConnection(Radio40260 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		// The binder must be a ServiceBinder; any other type throws ClassCastException.
		this.radio.audioService = (AudioService)((ServiceBinder)binder).getService();
		this.radio.audioConnected = true;
		// This runs before the playlist reconciliation, so the now-playing text reflects the
		// service as it was when it connected.
		this.radio.updateNowPlaying();
		// The paused time blinks only when the service is paused on this playlist.
		if(this.radio.audioService != null && this.radio.isPlayingThisPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused) {
			this.radio.progressIndicator.start();
		}
		if(this.radio.playlist != null && this.radio.audioService != null) {
			final Playlist servicePlaylist = this.radio.audioService.getPlaylist();
			// A non-empty service playlist is adopted only when it matches the local one; a
			// mismatch changes nothing.
			if(servicePlaylist != null && servicePlaylist.size() != 0) {
				// Adopt the playlist the service is already playing
				if(this.radio.playlist.isSamePlaylist(servicePlaylist) == true) {
					this.radio.playlist = servicePlaylist;					
					this.radio.audioService.reload();					
					final PlaylistAdapter adapter = (PlaylistAdapter)this.radio.getListAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			} else {
				// A missing or empty service playlist is replaced by the local one.
				this.radio.audioService.setPlaylist(this.radio.playlist);
				this.radio.audioService.reload();
			}
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// Only the bound flag is reset; audioService keeps its reference.
		this.radio.audioConnected = false;
	}
}
