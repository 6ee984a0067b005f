/*
 * Holds one pending thumbnail load for ThumbnailLoader: the list position and the request that
 * shows its icon.
 */
package com.mivorio.dev245803.app290233;

/**
 * An entry of ThumbnailLoader's queue: the position whose icon to load and the request that shows it.
 */
final class QueuedThumbnail {
    int position;
    ThumbnailRequest request;

    QueuedThumbnail(ThumbnailLoader loader, byte unused) {
    }
}
