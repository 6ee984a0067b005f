/*
 * Each onStatusChanged passes its source URI and state unchanged to broadcastStatus of the service
 * given at construction; the listener keeps no state of its own.
 */
package com.mivorio.dev245803.app290233;

/** Forwards the state changes of the service's own cache to its STATUS_CHANGE broadcast. */
final class ServiceCacheListener implements CacheListener {
    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public final void onStatusChanged(String fromUri, CacheItemState status) {
        service.broadcastStatus(fromUri, status);
    }
}
