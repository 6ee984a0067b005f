/*
 * Single cancel operation that reports success and may interrupt work already running.
 */
package com.mivorio.dev245803.app290233;

public interface Cancellable {
    boolean cancel(boolean mayInterruptIfRunning);
}
