/*
 * Keeps per-uri download records: items holds each CacheItem (id, state, cached flag), while paths
 * and progress hold side data under the same uri. Writers take the lock, rebuild the item with a
 * CacheItemBuilder, put the copy back, and call the listener only after releasing the lock. The
 * same fields travel to JSON through toJson and fromJson, and to a Parcel through writeToParcel
 * and the Parcel constructor, in the same order both ways.
 */
package com.mivorio.dev245803.app290233;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: remote uri to CacheItem, plus each item's local path and download progress,
 * and the cache folder. Thread-safe, since background tasks change it too. Travels as a
 * Parcelable to and from AudioCacheSaver and AudioCacheLoader, which store it as JSON.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /** Shared empty map, compared by reference */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Rebuilds a map through the Parcel constructor, which reads back what writeToParcel wrote.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            return new AudioCacheMap(source);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Insertion order is kept, so JSON and parcel output list items in the order they were first
     * seen, which is also the order of the ids obtain gives.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * A path or progress entry is only written after obtain has made sure an item exists for the
     * uri.
     */
    private final Map<String, String> paths = new HashMap<String, String>();
    private final Map<String, Integer> progress = new HashMap<String, Integer>();
    private final String cachePath;
    /**
     * Volatile, so a listener set on one thread is seen by background writers that read it outside
     * the lock.
     */
    private volatile CacheListener listener;

    /**
     * The default folder is the audio cache folder under the app's data folder on external
     * storage, kept as an absolute path.
     */
    public AudioCacheMap() {
        this(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev245803.app290233/cache/audio").getAbsolutePath());
    }

    private AudioCacheMap(String cachePath) {
        this.cachePath = cachePath;
    }

    /**
     * Reads in writeToParcel's order: the folder, the count, then for each item its CacheItem, its
     * path and its progress.
     */
    private AudioCacheMap(Parcel source) {
        this(source.readString());
        int count = source.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(source);
            items.put(item.url, item);
            // An item without a path was written as "", so it comes back with an empty path entry
            // rather than none.
            paths.put(item.url, source.readString());
            progress.put(item.url, source.readInt());
        }
    }

    /** Returns the item of the uri, creating a READY one first if there is none */
    private CacheItem obtain(String fromUri) {
        // Callers hold the lock. A new item's id is the number of items before it; for example,
        // the third uri seen gets id 2.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            CacheItemBuilder builder = new CacheItemBuilder();
            builder.id = items.size();
            builder.state = CacheItemState.READY;
            builder.url = fromUri;
            item = builder.build();
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItemState status) {
        CacheListener l = listener;
        if (l != null)
            l.onStatusChanged(fromUri, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItemState status) {
        // The rebuild and put happen under the lock, so two concurrent updates cannot lose one
        // another.
        synchronized (this) {
            CacheItemBuilder builder = new CacheItemBuilder(obtain(fromUri));
            builder.state = status;
            items.put(fromUri, builder.build());
        }
        // The listener runs on whichever thread made the change, outside the lock.
        notifyStatus(fromUri, status);
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Never null: an unknown uri yields CacheItem.empty(), whereas getStatus yields NONE.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getFileName(String fromUri) {
        String path = getFilePath(fromUri);
        // For example, a path ending in /1a2b_song.mp3 gives 1a2b_song.mp3; a uri with no path
        // gives "".
        return path.length() > 0 ? new File(path).getName() : "";
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        // Creates a READY item when needed, so every progress entry has an item it is saved with.
        obtain(fromUri);
        this.progress.put(fromUri, progress);
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        String path = paths.get(fromUri);
        return path != null ? path : "";
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    @Override
    public synchronized CacheItemState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItemState.NONE;
    }

    @Override
    public void updateItem(String fromUri, int progress, CacheItemState status) {
        // setProgress takes the same lock again (Java monitors are reentrant), so progress and
        // state change as one step.
        synchronized (this) {
            setProgress(fromUri, progress);
            CacheItemBuilder builder = new CacheItemBuilder(obtain(fromUri));
            builder.state = status;
            items.put(fromUri, builder.build());
        }
        notifyStatus(fromUri, status);
    }

    /** A name unique to the uri (its hash) that keeps the uri's file name */
    @Override
    public String createFilePath(String uri) {
        // guessFileName derives a file name from the uri; the hex hash in front keeps, for
        // example, .../a/song.mp3 and .../b/song.mp3 in different files.
        String name = URLUtil.guessFileName(uri, null, null);
        return cachePath + "/" + Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    @Override
    public void setItemDownloaded(String fromUri, boolean downloaded) {
        CacheItemState status;
        synchronized (this) {
            CacheItemBuilder builder = new CacheItemBuilder(obtain(fromUri));
            builder.cached = downloaded;
            items.put(fromUri, builder.build());
            // Only the cached flag changes; the listener is passed the item's current, unchanged
            // state.
            status = builder.state;
        }
        notifyStatus(fromUri, status);
    }

    @Override
    public synchronized void setItemPath(String fromUri, String path) {
        obtain(fromUri);
        paths.put(fromUri, path);
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /** Cache as JSON, as AudioCacheSaver stores it */
    synchronized String toJson() throws JSONException {
        // Every item gets a path and a progress, defaulting to "" and 0, because fromJson requires
        // each key.
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject json = new JSONObject();
            json.put("url", item.url);
            json.put("id", item.id);
            json.put("state", item.state.name());
            json.put("cached", item.cached);
            json.put("path", getFilePath(item.url));
            Integer p = progress.get(item.url);
            json.put("progress", p != null ? p.intValue() : 0);
            array.put(json);
        }
        JSONObject root = new JSONObject();
        root.put("cachePath", cachePath);
        root.put("items", array);
        return root.toString();
    }

    /** Reads a cache written by toJson */
    static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject root = new JSONObject(text);
        // The stored folder is used as it is, not recomputed from the current external storage
        // path.
        AudioCacheMap map = new AudioCacheMap(root.getString("cachePath"));
        JSONArray array = root.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItemBuilder builder = new CacheItemBuilder();
            builder.url = json.getString("url");
            builder.id = json.getInt("id");
            // valueOf throws IllegalArgumentException for an unknown state name.
            builder.state = CacheItemState.valueOf(json.getString("state"));
            builder.cached = json.getBoolean("cached");
            // Fills the new map directly, without locking or notifying, because no other thread
            // holds it yet.
            map.items.put(builder.url, builder.build());
            map.paths.put(builder.url, json.getString("path"));
            map.progress.put(builder.url, json.getInt("progress"));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly, so both must change together.
        dest.writeString(cachePath);
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            item.writeToParcel(dest, flags);
            dest.writeString(getFilePath(item.url));
            Integer p = progress.get(item.url);
            dest.writeInt(p != null ? p.intValue() : 0);
        }
    }
}
