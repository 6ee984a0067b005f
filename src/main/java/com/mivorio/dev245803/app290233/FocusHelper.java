/*
 * Every focus request registers this object as the listener, and abandonFocus passes the same
 * object, which the focus system needs to match the two calls. Platform focus changes are turned
 * into an AudioFocusState plus a flag and passed to the service's onFocusChange.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus for an {@link AudioService} and tells it when the focus
 * changes.
 */
final class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
    final AudioService service;
    final AudioManager audioManager;

    FocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Asks for the focus of the stream type (e.g. AudioManager.STREAM_MUSIC); true if granted. */
    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // The second argument is true only for the two transient losses; a gain and a
                // permanent loss pass false.
                service.onFocusChange(AudioFocusState.Focused, false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                service.onFocusChange(AudioFocusState.NoFocusCanDuck, true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                service.onFocusChange(AudioFocusState.NoFocusNoDuck, true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                service.onFocusChange(AudioFocusState.NoFocusNoDuck, false);
                break;
            // Any other focus code is ignored.
            default:
                break;
        }
    }
}
