/*
 * Closes the progress dialog of a lookup that found no item and shows a long toast instead;
 * itemTask and infoItem are left as they were.
 */
package com.mivorio.dev245803.app290233;

import android.widget.Toast;

/**
 * Removes Radio40263's dialog 3 and tells the user that no track info could be loaded.
 */
final class Radio40263NoItemRunnable implements Runnable {
    final Radio40263 radio;

    Radio40263NoItemRunnable(Radio40263 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio40263.DIALOG_ID_GET_TRACK_INFO);
        Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
