/*
 * Flips the time view between visible and invisible on each run and inverts blinkVisible for the
 * next run; when there is no time view the flag stays unchanged.
 */
package com.mivorio.dev245803.app290233;

import android.view.View;

final class Radio40263BlinkTask implements Runnable {
    final Radio40263 radio;

    Radio40263BlinkTask(Radio40263 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.timeView != null) {
            if (radio.blinkVisible) {
                radio.timeView.setVisibility(View.VISIBLE);
            } else {
                radio.timeView.setVisibility(View.INVISIBLE);
            }

            radio.blinkVisible = !radio.blinkVisible;
        }
    }
}
