/*
 * Button counterpart of Radio40263InfoCancelListener: any button on the track info dialog marks it
 * as no longer showing, so both ways out leave the flag false.
 */
package com.mivorio.dev245803.app290233;

import android.content.DialogInterface;

/**
 * Clears Radio40263's track info flag when any button of its dialog is pressed; which is ignored.
 */
final class Radio40263OkClickListener implements DialogInterface.OnClickListener {
    final Radio40263 radio;

    Radio40263OkClickListener(Radio40263 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
