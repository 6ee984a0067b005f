/*
 * Thread-local whose first value on each thread is a SoftReference to a new empty HashMap, the
 * per-thread cache read by DateFormats.
 */
package com.mivorio.dev245803.app290233;

import java.lang.ref.SoftReference;
import java.util.HashMap;

final class SoftHashMapThreadLocal extends ThreadLocal {
    SoftHashMapThreadLocal() {
    }

    @Override
    protected final Object initialValue() {
        return new SoftReference(new HashMap());
    }
}
