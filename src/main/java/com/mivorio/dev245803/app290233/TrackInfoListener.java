/*
 * Callback through which a tag loader delivers what it read, once.
 */
package com.mivorio.dev245803.app290233;

/**
 * Receives the {@link TrackInfo} that a loader read: {@link TrackInfo#empty()} when it could not
 * be read.
 */
interface TrackInfoListener {
    void onInfoLoaded(TrackInfo info);
}
