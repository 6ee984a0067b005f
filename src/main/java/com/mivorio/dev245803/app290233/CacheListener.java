/*
 * Callback interface that a CacheStore takes through setListener.
 */
package com.mivorio.dev245803.app290233;

/** Told by a cache store whenever the state of one of its items changes. */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheItemState status);
}
