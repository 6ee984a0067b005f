/*
 * Subtype of Cancellable that adds no methods of its own.
 */
package com.mivorio.dev245803.app290233;

public interface CancellableTask extends Cancellable {
}
