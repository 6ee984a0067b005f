/*
 * Restores the track info scroll position. trackInfoScrollY is read when run, not when the
 * runnable is built, so later changes to that field count.
 */
package com.mivorio.dev245803.app290233;

import android.widget.ScrollView;

/**
 * Scrolls Radio40263's track info to the saved vertical offset and keeps the horizontal offset at
 * zero.
 */
final class Radio40263ScrollRunnable implements Runnable {
    final Radio40263 radio;
    final ScrollView scroll;

    Radio40263ScrollRunnable(Radio40263 radio, ScrollView scroll) {
        this.radio = radio;
        this.scroll = scroll;
    }

    @Override
    public final void run() {
        scroll.scrollTo(0, radio.trackInfoScrollY);
    }
}
