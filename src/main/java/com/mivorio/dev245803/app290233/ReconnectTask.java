/*
 * Defers a reconnect: run passes the source captured at construction to the service's reconnect,
 * so a task posted for later still names the item it was made for.
 */
package com.mivorio.dev245803.app290233;

/**
 * Runnable that reconnects the service's stream, if the service still plays the same source.
 */
final class ReconnectTask implements Runnable {
    final AudioService service;
    final AudioItem source;

    ReconnectTask(AudioService service, AudioItem source) {
        this.service = service;
        this.source = source;
    }

    @Override
    public final void run() {
        this.service.reconnect(this.source);
    }
}
