/*
 * Lifecycle of one cache item, covering both its download and its playback.
 */
package com.mivorio.dev245803.app290233;

/** State of an audio cache item; its name() goes out in the STATUS_CHANGE broadcast. */
public enum CacheItemState {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
}
