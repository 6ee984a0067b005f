/*
 * Applies the playlist manager's results to Radio40263. A loaded or expanded playlist becomes
 * radio.playlist with repeat OFF, is attached and bound to the list, and goes to audioService when
 * that service had no playlist, or the same one, before the swap. A load is saved again and may
 * start the progress indicator for a paused service. A missing saved playlist calls
 * expandPlaylist, whose result returns as PLAYLIST_EXPANDED, and the refresh spinner hides after
 * any expansion result or an ERROR_EXPANDING status.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio40263PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio40263 radio;

	public Radio40263PlaylistManagerReceiver(Radio40263 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts false, so when no service is bound the playlist is never handed over.
		boolean replacePlaylist = false;
		String action = intent.getAction();
		// A null action fails every equals test and the intent is ignored.
		if ("com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is decided before radio.playlist is replaced. The service gets the new playlist
			// only if it has none or holds the same one.
			if (radio.audioService != null && (radio.audioService.getPlaylist() == null
					|| radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))) {
				replacePlaylist = true;
			}
			RepeatMode rm = RepeatMode.OFF;
			PlaylistMode pm = radio.getPlaylistMode();
			Playlist pl = (Playlist) intent.getParcelableExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST");
			if (pl != null) {
				// The loaded copy gets repeat OFF and the activity's shuffle mode, is attached and
				// bound, then saved again.
				radio.playlist = pl;
				radio.playlist.setRepeatMode(rm);
				radio.playlist.setPlaylistMode(pm);
				radio.attachPlaylist(radio.playlist);
				radio.bindListAdapter(radio.getListView());
				radio.savePlaylist();
				// True only if audioService was non-null at the check above.
				if (replacePlaylist) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.applyPlaylist();
				}
				radio.updatePlaybackUi();
				// Only a paused service playing this activity's playlist starts the indicator
				// here.
				if (radio.audioService != null && radio.isPlaylistActive()
						&& radio.audioService.getState() == PlaybackState.Paused) {
					radio.startProgressIndicator();
				}
			}
		} else if ("com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// A failed load falls back to expanding from the resources.
			radio.expandPlaylist();
		} else if ("com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			if (radio.audioService != null && (radio.audioService.getPlaylist() == null
					|| radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))) {
				replacePlaylist = true;
			}
			RepeatMode rm = RepeatMode.OFF;
			PlaylistMode pm = radio.getPlaylistMode();
			Playlist pl = (Playlist) intent.getParcelableExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST");
			// Unlike the load branch, an expanded playlist is not saved again here.
			if (pl != null) {
				radio.playlist = pl;
				radio.playlist.setRepeatMode(rm);
				radio.playlist.setPlaylistMode(pm);
				radio.attachPlaylist(radio.playlist);
				radio.bindListAdapter(radio.getListView());
				if (replacePlaylist) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.applyPlaylist();
				}
			}
			// The spinner is hidden even when no playlist arrived.
			radio.hideRefreshProgress();
		} else if (!"com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.STATUS");
			// A missing status extra is ignored.
			if (status != null) {
				// valueOf throws on an unknown status; only ERROR_EXPANDING is acted on.
				PlaylistStatus ps = PlaylistStatus.valueOf(status);
				switch (ps) {
					case ERROR_EXPANDING:
						radio.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
