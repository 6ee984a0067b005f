/*
 * Closes loading dialog 3 and shows a long toast saying the track info could not be fetched, using
 * the activity as the toast's context.
 */
package com.mivorio.dev245803.app290233;

import android.widget.Toast;

final class Radio40262ToastTask implements Runnable {
    final Radio40262 radio;

    Radio40262ToastTask(Radio40262 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
