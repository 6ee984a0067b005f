/*
 * Keeps the Radio40262 playback controls in line with AudioService broadcasts. Each intent is
 * dispatched by action. State changes adjust the play buttons, progressTicker, the current time
 * view, the seek bar and the title, then redraw the list. Position changes move the seek bar and
 * time text, and now-playing changes and errors set the title text. The receiver may assign the
 * activity's seekBar and otherwise only reads fields and calls activity methods, checking views
 * and the ticker for null.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Applies AudioService broadcasts to the Radio40262 screen. It is registered in onStart and
 * unregistered in onStop, and broadcasts for another playlist are dropped.
 */
public class Radio40262AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose views, ticker and service this receiver drives, fixed at construction.
     */
    final Radio40262 activity;

    public Radio40262AudioServiceReceiver( Radio40262 activity ){
        this.activity = activity;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        String receivedAction = intent.getAction();

        /*
        The service might be playing from a different playlist than the
        one represented by the list view.  Only listen for these broadcasts
        if the service is playing from the list view's current playlist.
        */
        if( activity.isPlayingPlaylist() ) {
            if( "com.mivorio.dev245803.app290233.broadcast.STATE_CHANGED".equals( receivedAction ) ) {
                String stateText = intent.getStringExtra( "com.mivorio.dev245803.app290233.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev245803.app290233.extra.PLAYER_TYPE", 0 );

                // A missing or unknown state ends handling early, so the list is not redrawn.
                if( stateText == null ) {
                    return;
                }

                // valueOf accepts only the exact constant name. A differently cased or unknown
                // name lands in the catch and ends handling.
                PlaybackState newState;
                try {
                    newState = PlaybackState.valueOf( stateText );
                }
                catch( IllegalArgumentException e ) {
                    return;
                }

                switch( newState ) {
                    // Playing and preparing stop progressTicker and keep the time visible.
                    case Playing:
                        // refreshPlaybackUi runs before the buttons change. The ticker is then
                        // stopped and the time view set VISIBLE, whatever state the ticker left it
                        // in.
                        activity.refreshPlaybackUi();
                        activity.updatePlayButtons( true );

                        // Both the ticker and the time view must exist; if either is null, neither
                        // the stop nor the visibility change happens.
                        if( activity.progressTicker != null && activity.currentTimeView != null ) {
                            activity.progressTicker.stop();

                            activity.currentTimeView.setVisibility( View.VISIBLE );
                        }
                    break;

                    case Preparing:
                        // The title comes from the service only when it is bound; the buttons, bar
                        // and time reset in any case.
                        if( activity.audioService != null ) {
                            activity.setTrackTitleText( activity.audioService.getNowPlayingText() );
                        }
                        activity.updatePlayButtons( true );
                        if( activity.progressTicker != null && activity.currentTimeView != null ) {
                            activity.progressTicker.stop();

                            activity.currentTimeView.setVisibility( View.VISIBLE );
                        }

                        if( activity.seekBar != null ) {
                            activity.seekBar.setProgress( 0 );
                        }

                        activity.setTimeText( "0:00" );
                    break;

                    // Paused starts progressTicker; the time view is not forced visible.
                    case Paused:
                        activity.updatePlayButtons( false );
                        // Only Paused starts progressTicker; every other handled state stops it.
                        if( activity.progressTicker != null ) {
                            activity.progressTicker.start();
                        }
                    break;

                    case Stopped:
                        // The seek bar may not have been looked up yet, or onStop may have cleared
                        // it.
                        if( activity.seekBar == null ) {
                            // The lookup may still return null if the layout has no view with that
                            // id, which is why there is a second check.
                            activity.seekBar = (SeekBar) activity.findViewById( R.id.seekbar );
                        }

                        if( activity.seekBar != null ) {
                            activity.seekBar.setProgress( 0 );
                        }

                        // The time text resets to 0:00 even when no seek bar exists.
                        activity.setTimeText( "0:00" );
                        activity.updatePlayButtons( false );
                        if( activity.progressTicker != null && activity.currentTimeView != null ) {
                            activity.progressTicker.stop();

                            activity.currentTimeView.setVisibility( View.VISIBLE );
                        }

                        // On stop, the title is cleared unless it already shows the no-track text.
                        if( activity.statusText != null && !activity.statusText.equals( activity.getString( R.string.no_track ) ) ) {
                            // Example: a statusText of "Song A" is blanked. A statusText equal to
                            // the no_track string is kept, and so is a null statusText.
                            activity.setTrackTitleText( "" );
                        }
                    break;

                    default:
                    break;
                }

                // The rows redraw after every valid state change.
                BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
                if( baseAdapter != null ) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            else if( "com.mivorio.dev245803.app290233.broadcast.POSITION_CHANGED".equals( receivedAction ) ) {
                // Without a seek bar, only the time text follows the position.
                if( activity.seekBar != null ) {
                    // A missing SEEK_POSITION extra reads as 0, moving the bar to the start.
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev245803.app290233.extra.SEEK_POSITION", 0 );

                    activity.seekBar.setProgress( seekPosition );

                    // The time text is formatted from the same position the bar receives, so the
                    // two always agree.
                    activity.setTimeText( TimeFormatter.format( seekPosition ) );
                }
                else {
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev245803.app290233.extra.SEEK_POSITION", 0 );
                    activity.setTimeText( TimeFormatter.format( seekPosition ) );
                }
            }
            else if( "com.mivorio.dev245803.app290233.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( receivedAction ) ) {
                String text = intent.getStringExtra( "com.mivorio.dev245803.app290233.extra.NOW_PLAYING_TEXT" );

                // Empty text becomes the no-track placeholder. Non-empty text that arrives while
                // stopped is blanked, unless the placeholder is already showing, in which case the
                // new text is shown.
                if( text == null || text.length() == 0 ) {
                    // The placeholder comes from resources each time. The same string is compared
                    // with statusText below and in the Stopped case.
                    text = activity.getString( R.string.no_track );
                }
                else if( activity.audioService != null ) {
                    // Only the service state matters here; with no bound service, non-empty text
                    // is shown as it is.
                    PlaybackState state = activity.audioService.getState();

                    if( state == PlaybackState.Stopped ) {
                        // Example: "Song B" arrives while stopped. With statusText "Song A" the
                        // title becomes empty; with statusText null or the placeholder it becomes
                        // "Song B".
                        if( activity.statusText != null && !activity.statusText.equals( activity.getString( R.string.no_track ) ) ) {
                            text = "";
                        }
                    }
                }

                activity.setTrackTitleText( text );
            }
            else if( "com.mivorio.dev245803.app290233.broadcast.TRACK_CHANGED".equals( receivedAction ) ) {
                // Nothing to update.
            }
            else if( "com.mivorio.dev245803.app290233.broadcast.ERROR".equals( receivedAction ) ) {
                // A missing message leaves the title unchanged, and an empty message is not
                // filtered out.
                String errorMessage = intent.getStringExtra( "com.mivorio.dev245803.app290233.extra.ERROR_MESSAGE" );
                if( errorMessage != null ) {
                    activity.setTrackTitleText( errorMessage );
                }
            }
        }
    }
}
