/*
 * Plays sounds as an AudioService driven by intents: onStartCommand matches each incoming action
 * against the same strings the get*Action methods return, then calls the matching base-class
 * operation. Playback, player and focus state come from the base class. This class restarts a
 * sound that is already playing, marks playback as playing once the player is prepared, and leaves
 * the source and playback hooks empty.
 */
package com.mivorio.dev245803.app290233;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getServiceMode() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev245803.app290233.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev245803.app290233.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev245803.app290233.soundboard.action.STOP";
    }

    /**
     * The next action uses the SKIP suffix, which onStartCommand routes to skip().
     */
    @Override
    public final String getNextAction() {
        return "com.mivorio.dev245803.app290233.soundboard.action.SKIP";
    }

    /**
     * Previous maps to REWIND, which onStartCommand sends to rewind().
     */
    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev245803.app290233.soundboard.action.REWIND";
    }

    @Override
    protected final void onSourceChanged(String title) {

    }

    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackStopped() {
    
    }

    @Override
    protected final void onPlaybackPaused() {
        
    }

    @Override
    protected final void onPlaybackReset() {
        
    }

    @Override
    protected final void onSourceSeeked(String sourceTitle, long position) {
        
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    final void onAudioFocusGained() {
        // Focus is recorded only when the request succeeds; with no focusHelper or a refused
        // request audioFocus keeps its old value, so a later gain tries again.
        if (audioFocus != AudioFocusState.Focused) {
            if (focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocus = AudioFocusState.Focused;
            }
        }
    }

    @Override
    final void startPlayback(Intent intent) {
        // Restart a sound that is already playing from the beginning
        if (playbackState == PlaybackState.Playing && mediaPlayer != null) {
            // A player that cannot seek is not rewound, and the base startPlayback then runs from
            // its current position.
            if (mediaPlayer.canPerform(PlayerAction.SEEK_TO)) {
                mediaPlayer.seekTo(0);
            }
        }

        super.startPlayback(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The media player has been prepared.
        setPlaybackState(PlaybackState.Playing);
        // The status text is the current title with a suffix, e.g. "Bell" becomes "Bell
        // (playing)".
        updateStatus(getCurrentTitle() + " (playing)");
        beginPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, or an action that matches no branch, does nothing.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app290233.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.mivorio.dev245803.app290233.soundboard.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("com.mivorio.dev245803.app290233.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev245803.app290233.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev245803.app290233.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev245803.app290233.soundboard.action.URL".equals(action)) {
                // The URL action has no get*Action counterpart; its string is matched only here.
                openUrl(intent);
            } 
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it until a
        // new intent arrives.
        return START_NOT_STICKY;
    }
}
