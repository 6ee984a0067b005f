/*
 * Receives playlist manager broadcasts for Radio40261 and makes the delivered playlist the
 * activity's own. Both the loaded and expanded paths first decide whether the audio service should
 * follow. They then install the playlist with fixed modes, merge in the old state through
 * applyPlaylist, rebind the list adapter, and push the playlist to the service if it qualifies. A
 * failed load calls expandPlaylist, and the end of an expansion, successful or not, hides the
 * refresh indicator.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists that the manager has loaded or expanded, and reacts to its errors. Registered
 * from onStart to onStop.
 */
public class Radio40261PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio40261 activity;

	public Radio40261PlaylistManagerReceiver(Radio40261 radio) {
        super();
		activity = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev245803.app290233.Radio40261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so the service is compared with the
			// old playlist. It is updated only if it had no playlist or was playing this one.
			boolean updateService = (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

			// The new playlist always gets repeat OFF and the current playback mode, whatever the
			// file stored.
			RepeatMode repeatMode = RepeatMode.OFF;
			// getPlaybackMode is read before the new playlist is installed, so the mode carries
			// over from the activity as it was.
			PlaylistMode playlistMode = activity.getPlaybackMode();

			// getParcelableExtra returns null when the extra is missing; in that case the activity
			// keeps its playlist and the service is left alone.
			Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST");
			if (loadedPlaylist != null) {
				// Order matters: the modes are set first, then applyPlaylist carries over the
				// service's current index, and then the adapter shows the result.
				activity.playlist = loadedPlaylist;

				// Apply repeat/playlist modes
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				// Apply existing playlist's state to new one
				activity.applyPlaylist(activity.playlist);

				// Set adapter to interface
				activity.setupListAdapter(activity.getListView());

				// Try to save in background
				activity.savePlaylist();

				// Update audio service with latest playlist
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}

				// This runs only when a playlist was loaded, after the service may have been
				// updated. If this playlist is paused in the service, the progress indicator
				// restarts.
				activity.updatePlaybackUi();
				if (activity.audioService != null && activity.isPlayingOurPlaylist()
						&& activity.audioService.getState() == PlaybackState.Paused) {
					activity.startProgressUpdates();
				}
			}
		} else if ("com.mivorio.dev245803.app290233.Radio40261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A cache that could not be loaded falls back to expanding from the resource arrays.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev245803.app290233.Radio40261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Update service if it was using our old playlist, or no playlist
			boolean updateService = (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

			// Expanded playlists get the same modes as loaded ones: repeat OFF and the activity's
			// current playback mode.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaybackMode();

			Playlist expandedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST");
			if (expandedPlaylist != null) {
				// Unlike a loaded playlist, an expanded one is not saved on this path.
				activity.playlist = expandedPlaylist;

				// Apply repeat/playlist modes
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				// Apply existing playlist's state to new one
				activity.applyPlaylist(activity.playlist);

				// Set adapter to interface
				activity.setupListAdapter(activity.getListView());

				// Update audio service with latest playlist
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}
			}

			// Hidden even when no playlist arrived with the broadcast.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev245803.app290233.Radio40261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev245803.app290233.Radio40261.PlaylistManager.broadcast.ERROR".equals(action)) {
			// A missing STATUS extra is ignored.
			String statusString = intent.getStringExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws for a status name that isn't a PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				// Only ERROR_EXPANDING has an effect: it hides the refresh indicator that a
				// finished expansion would otherwise hide. Other statuses do nothing.
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
