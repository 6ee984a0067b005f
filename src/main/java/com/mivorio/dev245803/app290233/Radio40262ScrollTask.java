/*
 * Restores the track info scroll view to the vertical offset saved in trackInfoScrollY, always at
 * horizontal offset 0.
 */
package com.mivorio.dev245803.app290233;

import android.widget.ScrollView;

final class Radio40262ScrollTask implements Runnable {
    final Radio40262 radio;
    final ScrollView scroll;

    Radio40262ScrollTask(Radio40262 radio, ScrollView scroll) {
        this.radio = radio;
        this.scroll = scroll;
    }

    @Override
    public final void run() {
        scroll.scrollTo(0, radio.trackInfoScrollY);
    }
}
