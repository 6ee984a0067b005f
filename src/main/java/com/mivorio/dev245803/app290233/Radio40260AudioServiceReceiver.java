/*
 * Mirrors the audio service's broadcasts onto the Radio40260 screen. State changes drive the
 * play/pause buttons, progress indicator, seek bar, elapsed time and title. Position changes move
 * the seek bar and time, while text changes and errors set the title. All of it is gated on
 * isPlayingThisPlaylist, so broadcasts about another playlist leave the screen alone. The receiver
 * writes the activity's view fields directly, and each of them may be null.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the service
 * is playing this activity's playlist.
 */
public class Radio40260AudioServiceReceiver extends BroadcastReceiver {

  final Radio40260 activity;

  public Radio40260AudioServiceReceiver(Radio40260 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // The gate is checked on every broadcast, so a playlist switch takes effect with no
    // re-registration.
    if (activity.isPlayingThisPlaylist()) {
      if ("com.mivorio.dev245803.app290233.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.STATE");
        intent.getIntExtra("com.mivorio.dev245803.app290233.extra.PLAYER_TYPE", 0);
        // The STATE extra must be the name of a PlaybackState constant. A null or unknown name
        // throws.
        PlaybackState state = PlaybackState.valueOf(stateName);
        switch (state) {

          case Preparing: {
            if (activity.audioService != null) {
              // Without a bound audio service the title is left as it was. Buttons, seek bar and
              // time are still reset.
              activity.setTrackTitle(activity.audioService.getNowPlayingText());
            }
            // The buttons are set to true for Preparing and Playing, and to false for Paused and
            // Stopped.
            activity.updatePlayPauseButtons(true);
            // The indicator is stopped and the time shown only when both views exist. With only
            // one of them, neither is touched.
            if (activity.progressIndicator != null) {
              if (activity.timeCurrentView != null) {
                activity.progressIndicator.stop();
                activity.timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            if (activity.seekBar != null) {
              activity.seekBar.setProgress(0);
            }
            activity.setCurrentTime("0:00");
          }
          break;

          case Playing: {
            activity.updateNowPlaying();
            activity.updatePlayPauseButtons(true);
            if (activity.progressIndicator != null) {
              if (activity.timeCurrentView != null) {
                activity.progressIndicator.stop();
                activity.timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
          }
          break;

          case Paused: {
            activity.updatePlayPauseButtons(false);
            if (activity.progressIndicator != null) {
              // Paused starts the indicator whether or not the time view exists, unlike the other
              // states.
              activity.progressIndicator.start();
            }
          }
          break;

          case Stopped: {
            // The seek bar is looked up lazily here, because onStop clears it.
            if (activity.seekBar == null) {
              activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            }
            if (activity.seekBar != null) {
              activity.seekBar.setProgress(0);
            }
            activity.setCurrentTime("0:00");
            activity.updatePlayPauseButtons(false);
            if (activity.progressIndicator != null) {
              if (activity.timeCurrentView != null) {
                activity.progressIndicator.stop();
                activity.timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            // Clears the title only when it shows real text, not when it is unset or no_track.
            if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
              // Do nothing
            }
            else {
              activity.setTrackTitle("");
            }
            break;
          }

          default:
            break;
        }
        // Every state change redraws the list so the rows show the new state.
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev245803.app290233.broadcast.POSITION_CHANGED".equals(action)) {
        if (activity.seekBar != null) {
          // A missing position extra counts as 0.
          int currentPosition = intent.getIntExtra("com.mivorio.dev245803.app290233.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(currentPosition);
          activity.setCurrentTime(TimeFormatter.format(currentPosition));
        }
        else {
          // Without a seek bar only the time text follows the position.
          int currentPosition = intent.getIntExtra("com.mivorio.dev245803.app290233.extra.SEEK_POSITION", 0);
          activity.setCurrentTime(TimeFormatter.format(currentPosition));
        }
      }
      else if ("com.mivorio.dev245803.app290233.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While stopped, real text is replaced by an empty title.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = activity.getString(R.string.no_track);
        }
        else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
          if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
            // Do nothing
          }
          else {
            trackTitle = "";
          }
        }
        activity.setTrackTitle(trackTitle);
      }
      else if ("com.mivorio.dev245803.app290233.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev245803.app290233.broadcast.ERROR".equals(action)) {
        // A null message leaves the title unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          activity.setTrackTitle(errorMessage);
        }
      }
    }
  }
}
