/*
 * Completes a cache file deletion on the AudioCacheService by turning the deleted flag into item
 * updates and one broadcast.
 */
package com.mivorio.dev245803.app290233;

/**
 * Result of deleting a cached file: a deleted file resets its item to not downloaded and READY
 * and is broadcast as DELETED; a failure is broadcast as an error for the item.
 */
final class CacheDeleteCallback implements DeleteCallback {
    private final AudioCacheService service;
    private final String fromUri;
    private final String toPath;

    CacheDeleteCallback(AudioCacheService service, String fromUri, String toPath) {
        this.service = service;
        this.fromUri = fromUri;
        this.toPath = toPath;
    }

    @Override
    public final void onDeleted(boolean deleted) {
        if (deleted) {
            // The flag and state are reset before the broadcast, so receivers of DELETED already
            // find the item not downloaded and READY.
            service.setItemDownloaded(fromUri, false);
            service.setItemStatus(fromUri, CacheItemState.READY);
            service.broadcastDeleted(fromUri, toPath);
        } else {
            // On failure the item's state and downloaded flag are left as they were.
            service.broadcastErrorMessage(fromUri, "Could not delete " + toPath);
        }
    }
}
