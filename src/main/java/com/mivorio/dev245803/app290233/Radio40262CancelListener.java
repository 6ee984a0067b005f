/*
 * Clears showingTrackInfo when the dialog is cancelled, so the track info is no longer marked as
 * showing.
 */
package com.mivorio.dev245803.app290233;

import android.content.DialogInterface;

final class Radio40262CancelListener implements DialogInterface.OnCancelListener {
    final Radio40262 radio;

    Radio40262CancelListener(Radio40262 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
