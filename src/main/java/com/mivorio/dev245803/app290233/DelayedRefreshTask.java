/*
 * Runnable that calls refresh on the given AudioService when run.
 */
package com.mivorio.dev245803.app290233;

final class DelayedRefreshTask implements Runnable {
    final AudioService service;

    DelayedRefreshTask(AudioService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.refresh();
    }
}
