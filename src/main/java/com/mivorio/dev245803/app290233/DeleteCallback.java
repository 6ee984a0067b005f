/*
 * Receives whether a requested deletion succeeded.
 */
package com.mivorio.dev245803.app290233;

public interface DeleteCallback {
    void onDeleted(boolean deleted);
}
