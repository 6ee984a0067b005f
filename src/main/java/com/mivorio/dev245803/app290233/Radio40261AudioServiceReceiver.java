/*
 * Turns AudioService broadcasts into updates on the Radio40261 screen: the play and pause buttons,
 * the seek bar, the time text, the paused-time indicator and the track title. onReceive first
 * checks isPlayingOurPlaylist, then dispatches on the action. State changes update the controls
 * and redraw the list, and position changes move the seek bar and time. Now-playing changes set
 * the title, and errors replace the title with the message. The activity's audioService, seekBar
 * and statusText are read here and may be null.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Updates the playback controls from service broadcasts. Every broadcast is ignored unless the
 * service plays this activity's playlist.
 */
public class Radio40261AudioServiceReceiver extends BroadcastReceiver {

	final Radio40261 activity;

	public Radio40261AudioServiceReceiver(Radio40261 radio) {
		super();
		activity = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (activity.isPlayingOurPlaylist()) {
			// Handle state changes
			if ("com.mivorio.dev245803.app290233.broadcast.STATE_CHANGED".equals(action)) {
				// Enum.valueOf throws on a null or unknown name, so the STATE extra must carry a
				// PlaybackState constant name.
				PlaybackState state = PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev245803.app290233.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev245803.app290233.extra.PLAYER_TYPE", 0);
				switch (state) {
				// Preparing resets the display to the start: the title comes from the service when
				// it is bound, the buttons show playing, and the bar and time go to zero.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopProgressAndShowTime();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					break;
				case Playing:
					// Update playback display and stop progress animation
					activity.updatePlaybackUi();
					activity.updatePlayPauseButtons(true);
					activity.stopProgressAndShowTime();
					break;
				// Paused is the only state that starts progress updates; Preparing, Playing and
				// Stopped stop them and show the time.
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startProgressUpdates();
					break;
				// Stopped resets the seek bar and buttons before deciding whether to clear the
				// title.
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopProgressAndShowTime();
					// A real title is cleared on stop. An absent status or the no_track
					// placeholder is left as it is.
					if (activity.statusText == null
							|| activity.statusText.equals(activity.getString(R.string.no_track))) {
						// Do nothing
					} else {
						activity.setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// Update icon in list view
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				// This runs for every state, including those that the switch ignores.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			} else if ("com.mivorio.dev245803.app290233.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is optional; the time text is always updated.
				if (activity.seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0, so the bar moves to the start
					// instead of keeping its old value.
					int position = intent.getIntExtra("com.mivorio.dev245803.app290233.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev245803.app290233.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev245803.app290233.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped, new
				// text is shown only if the current status is absent or the placeholder; otherwise
				// the title is cleared.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null) {
					if (activity.audioService.getState() == PlaybackState.Stopped) {
						if (activity.statusText == null
								|| activity.statusText.equals(activity.getString(R.string.no_track))) {
							// Do nothing
						} else {
							nowPlayingText = "";
						}
					}
				}
				activity.setTrackTitle(nowPlayingText);
				return;
			} else if ("com.mivorio.dev245803.app290233.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing at the moment
				return;
			} else if ("com.mivorio.dev245803.app290233.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title in place.
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
				return;
			}
		}
	}
}
