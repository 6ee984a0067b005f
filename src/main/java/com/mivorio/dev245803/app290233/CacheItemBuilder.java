/*
 * Mutable copy of a cache entry's id, state, cached flag and url, started empty or from an
 * existing CacheItem and passed whole to the CacheItem constructor by build.
 */
package com.mivorio.dev245803.app290233;

public final class CacheItemBuilder {
    boolean cached;
    int id;
    CacheItemState state;
    String url;

    public CacheItemBuilder() {
        // url starts as an empty string, not null.
        this.url = "";
    }

    public CacheItemBuilder(CacheItem item) {
        this.url = "";
        this.id = item.id;
        this.state = item.state;
        this.cached = item.cached;
        this.url = item.url;
    }

    public final CacheItem build() {
        return new CacheItem(this);
    }
}
