/*
 * Single callback through which a loader hands back the parsed stream stats.
 */
package com.mivorio.dev245803.app290233;

/**
 * Receives the SHOUTcast stats of a stream that a {@link SourceInfoLoader} fetched:
 * {@link ListenerStats#empty()} when they could not be read.
 */
interface InfoListener {
    void onInfoLoaded(ListenerStats stats);
}
