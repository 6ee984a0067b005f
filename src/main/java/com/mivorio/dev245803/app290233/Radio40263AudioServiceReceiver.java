/*
 * Turns the audio service's broadcasts into Radio40263 screen updates. STATE_CHANGED drives the
 * play/pause buttons, progress indicator, seek bar and title; POSITION_CHANGED moves the seek bar
 * and time label; NOW_PLAYING_TEXT_CHANGED and ERROR set the title. All of it is gated on
 * radio.isPlaylistActive(), and the receiver works only through the activity's fields and methods.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio40263AudioServiceReceiver extends BroadcastReceiver {
	final Radio40263 radio;

	public Radio40263AudioServiceReceiver(Radio40263 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts are ignored unless the service is playing this activity's playlist.
		if (radio.isPlaylistActive()) {
			if ("com.mivorio.dev245803.app290233.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.STATE");
				intent.getIntExtra("com.mivorio.dev245803.app290233.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws on a missing or unknown state name.
				switch (PlaybackState.valueOf(stateStr)) {
					case Preparing:
						if (radio.audioService != null) {
							radio.setTrackTitle(radio.audioService.getNowPlayingText());
						}
						// Preparing shows the buttons as playing while the seek bar and clock drop
						// to 0 and 0:00 until position broadcasts arrive.
						radio.updatePlayPauseButtons(true);
						radio.stopProgressIndicator();
						if (radio.seekBar != null) {
							radio.seekBar.setProgress(0);
						}
						radio.setCurrentTime("0:00");
						break;
					case Stopped:
						// Stopped resets the seek bar and shows the buttons as not playing.
						radio.resetSeekBar();
						radio.updatePlayPauseButtons(false);
						radio.stopProgressIndicator();
						// On stop the title is cleared unless it already shows the no_track
						// placeholder.
						if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
							radio.setTrackTitle("");
						}
						break;
					case Playing:
						// Playing refreshes the title and controls from the service and stops the
						// indicator.
						radio.updatePlaybackUi();
						radio.updatePlayPauseButtons(true);
						radio.stopProgressIndicator();
						break;
					case Paused:
						radio.updatePlayPauseButtons(false);
						// Paused is the only state that starts the progress indicator.
						radio.startProgressIndicator();
						break;
					// Any other state changes no controls, but the rows below are still redrawn.
					default:
						break;
				}
				// Rows are redrawn after every state change.
				BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
				// With no adapter bound yet the redraw is skipped.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app290233.broadcast.POSITION_CHANGED".equals(action)) {
				if (radio.seekBar != null) {
					// A missing extra yields position 0, so the bar and the label go back to the
					// start.
					int position = intent.getIntExtra("com.mivorio.dev245803.app290233.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(position);
					radio.setCurrentTime(TimeFormatter.format(position));
				} else {
					// Without a seek bar only the time label follows the position.
					int position = intent.getIntExtra("com.mivorio.dev245803.app290233.extra.SEEK_POSITION", 0);
					radio.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev245803.app290233.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.NOW_PLAYING_TEXT");
				// While stopped, new text is blanked unless the title shows the placeholder. Empty
				// text becomes no_track.
				if (text != null && text.length() != 0) {
					// Example: with the service Stopped and the title showing a track name, the
					// incoming text becomes empty; if the title already shows no_track, the new
					// text is shown.
					if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped
							&& radio.statusText != null
							&& !radio.statusText.equals(radio.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = radio.getString(R.string.no_track);
				}
				radio.setTrackTitle(text);
			} else if (!"com.mivorio.dev245803.app290233.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev245803.app290233.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED reaches no branch and does nothing; for ERROR, a null message
				// leaves the title as it was.
				String text = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.ERROR_MESSAGE");
				if (text != null) {
					radio.setTrackTitle(text);
				}
			}
		}
	}
}
