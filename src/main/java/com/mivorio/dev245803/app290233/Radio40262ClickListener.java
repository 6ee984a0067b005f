/*
 * Clears showingTrackInfo on any button click of the dialog, whichever button it is, just as the
 * cancel listener does on cancel.
 */
package com.mivorio.dev245803.app290233;

import android.content.DialogInterface;

final class Radio40262ClickListener implements DialogInterface.OnClickListener {
    final Radio40262 radio;

    Radio40262ClickListener(Radio40262 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
