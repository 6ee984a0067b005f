/*
 * Converts milliseconds to whole minutes and seconds, truncating any fraction.
 */
package com.mivorio.dev245803.app290233;

/**
 * Formats a playback position for the time display.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Formats milliseconds as "m:ss"; an unknown (negative) position shows "0:00". */
    static String format(int millis) {
        int seconds = millis > 0 ? millis / 1000 : 0;
        int secs = seconds % 60;
        // 125000 ms gives 125 s and "2:05"; minutes are not wrapped at 60, so 3725000 ms gives
        // "62:05".
        return (seconds / 60) + (secs < 10 ? ":0" : ":") + secs;
    }
}
