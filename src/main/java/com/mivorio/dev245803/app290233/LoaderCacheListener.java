/*
 * Relays every cache status change, with its source URI, to the service reached through the
 * receiver; it keeps no state of its own.
 */
package com.mivorio.dev245803.app290233;

/** Forwards the state changes of a cache loaded by AudioCacheLoader to the service's broadcast. */
final class LoaderCacheListener implements CacheListener {
    private final AudioCacheLoaderReceiver receiver;

    LoaderCacheListener(AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onStatusChanged(String fromUri, CacheItemState status) {
        receiver.service.broadcastStatus(fromUri, status);
    }
}
