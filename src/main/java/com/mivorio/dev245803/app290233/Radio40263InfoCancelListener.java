/*
 * Keeps showingTrackInfo in step with the screen when the track info dialog is dismissed by
 * cancelling, as with the back key.
 */
package com.mivorio.dev245803.app290233;

import android.content.DialogInterface;

/**
 * Clears Radio40263's track info flag when the dialog this listener is set on is cancelled.
 */
final class Radio40263InfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio40263 radio;

    Radio40263InfoCancelListener(Radio40263 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
