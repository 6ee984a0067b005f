/*
 * Switches the current time view between visible and invisible on each run, using the activity's
 * blinkVisible flag as state shared between runs; without a time view the flag is left unchanged.
 */
package com.mivorio.dev245803.app290233;

import android.view.View;

final class Radio40262BlinkTask implements Runnable {
    final Radio40262 radio;

    Radio40262BlinkTask(Radio40262 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.currentTimeView != null) {
            if (radio.blinkVisible) {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }

            radio.blinkVisible = !radio.blinkVisible;
        }
    }
}
