/*
 * Contract keyed by the remote uri. Callers look an item up, read its local path and state, and
 * push download progress and state changes. createFilePath makes a path inside getCachePath, and
 * setItemPath attaches it to an item. setListener registers the CacheListener that is told of
 * state changes.
 */
package com.mivorio.dev245803.app290233;

/** Audio cache: remote uri to cached item, its local file path, download progress and state. */
public interface CacheStore {
    void setItemStatus(String fromUri, CacheItemState status);

    boolean hasItem(String fromUri);

    /** Returns the item, or CacheItem.empty() for an unknown uri */
    CacheItem getItem(String fromUri);

    /** Returns the name of the item's local file, "" if it has none */
    String getFileName(String fromUri);

    void setProgress(String fromUri, int progress);

    /** Returns the item's local file path, "" (never null) if it has none */
    String getFilePath(String fromUri);

    /** True when the item's file is downloaded */
    boolean isCached(String fromUri);

    CacheItemState getStatus(String fromUri);

    /**
     * Sets the progress and the state in a single call.
     */
    void updateItem(String fromUri, int progress, CacheItemState status);

    /** Returns a new local path in the cache folder for the uri */
    String createFilePath(String uri);

    /**
     * isCached reads back the value set here.
     */
    void setItemDownloaded(String fromUri, boolean downloaded);

    void setItemPath(String fromUri, String path);

    /** Returns the cache folder */
    String getCachePath();

    void setListener(CacheListener listener);
}
