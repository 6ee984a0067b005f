/*
 * Applies the playlist manager's results to Radio40260. A loaded or expanded playlist replaces
 * activity.playlist, gets repeat OFF and the current playlist mode, is attached to the service and
 * fills the list. When the service was on the old playlist, it also becomes the service's playlist
 * and is applied. A failed load falls back to expandPlaylist. Only the loaded path saves and
 * refreshes now-playing; the expanded path and an ERROR_EXPANDING status hide the refresh spinner.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reacts to the playlist manager's broadcasts: load, not-loaded, expand, save and error.
 */
public class Radio40260PlaylistManagerReceiver extends BroadcastReceiver {

  final Radio40260 activity;

  public Radio40260PlaylistManagerReceiver(Radio40260 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    String action = intent.getAction();

    if ("com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

      // Computed before the playlist is replaced, so it compares the service's playlist with the
      // previous one. It is also true when the service holds no playlist.
      boolean playingThisPlaylist = ((activity.audioService != null) && (activity.audioService.getPlaylist() == null
          || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

      RepeatMode repeatMode = RepeatMode.OFF;
      PlaylistMode playlistMode = activity.getPlaylistMode();
      Playlist newPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST");
      if (newPlaylist != null) {
        // The loaded playlist gets repeat OFF and the current playlist mode. It is handed to the
        // service, shown, and saved again.
        activity.playlist = newPlaylist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(playlistMode);

        // Every loaded playlist is attached. The service's active playlist is replaced only under
        // the check computed above.
        activity.attachPlaylistToService(activity.playlist);

        // The list is filled before saving, so the screen shows the new entries even if saving is
        // slow.
        activity.populateList(activity.getListView());
        activity.savePlaylist();

        // For example, if the service was playing the previous copy of this playlist, it switches
        // to the loaded one and re-applies it. If it was playing a different playlist, it is left
        // alone.
        if (playingThisPlaylist) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.applyPlaylist();
        }

        activity.updateNowPlaying();

        // This check runs after the replacement, so it compares against the new playlist.
        if (activity.audioService != null && activity.isPlayingThisPlaylist()) {
          // A paused playback restarts the progress indicator after the reload.
          if (activity.audioService.getState() == PlaybackState.Paused) {
            if (activity.progressIndicator != null) {
              activity.progressIndicator.start();
            }
          }
        }
      }
    }
    else if ("com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // Nothing could be loaded, so the playlist is built by expansion instead.
      activity.expandPlaylist();
    }
    else if ("com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

      // Computed before the replacement, just as in the loaded branch.
      boolean playingThisPlaylist = ((activity.audioService != null) && (activity.audioService.getPlaylist() == null
          || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

      RepeatMode repeatMode = RepeatMode.OFF;
      PlaylistMode playlistMode = activity.getPlaylistMode();
      Playlist newPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST");
      if (newPlaylist != null) {
        activity.playlist = newPlaylist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(playlistMode);

        activity.attachPlaylistToService(activity.playlist);

        // Unlike a load, an expansion is neither saved here nor followed by a now-playing update.
        activity.populateList(activity.getListView());

        if (playingThisPlaylist) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.applyPlaylist();
        }
      }

      // The spinner is hidden even when the broadcast carries no playlist.
      activity.hideRefreshProgress();
    }
    else if ("com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    }
    else if ("com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.ERROR".equals(action)) {

      String statusValue = intent.getStringExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.STATUS");
      if (statusValue != null) {

        // STATUS must be the name of a PlaylistStatus constant. Only ERROR_EXPANDING hides the
        // spinner.
        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
        // Any other status leaves the spinner as it is.
        switch (playlistStatus) {

        case ERROR_EXPANDING: {
          activity.hideRefreshProgress();
          break;
        }
        default:
          break;
        }
      }
    }
  }
}
