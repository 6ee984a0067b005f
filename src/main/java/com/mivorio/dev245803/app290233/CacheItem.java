/*
 * Immutable value for one cache entry that can be passed between components as a Parcelable. The
 * builder constructor replaces a null state with NONE and a null url with an empty string. The
 * Parcel constructor, reached through CREATOR, reads the fields in exactly the order writeToParcel
 * writes them.
 */
package com.mivorio.dev245803.app290233;

import android.os.Parcel;
import android.os.Parcelable;

/** One audio cache entry: id, state, downloaded flag and remote url; built with CacheItemBuilder. */
public final class CacheItem implements Parcelable {
    public static final Parcelable.Creator CREATOR = new CacheItemCreator();

    /** Item of unknown uris */
    private static final CacheItem EMPTY = new CacheItem(new CacheItemBuilder());

    /**
     * Copied from the builder; never changed after construction.
     */
    final int id;
    final CacheItemState state;
    final boolean cached;
    final String url;

    CacheItem(CacheItemBuilder builder) {
        this.id = builder.id;
        this.state = builder.state != null ? builder.state : CacheItemState.NONE;
        this.cached = builder.cached;
        this.url = builder.url != null ? builder.url : "";
    }

    CacheItem(Parcel source) {
        this.id = source.readInt();
        // valueOf throws IllegalArgumentException for a name that is not a CacheItemState
        // constant; writeToParcel supplies the name through state.name().
        this.state = CacheItemState.valueOf(source.readString());
        // The boolean travels as an int: 1 for true, 0 for false.
        this.cached = source.readInt() != 0;
        this.url = source.readString();
    }

    static CacheItem empty() {
        return EMPTY;
    }

    /** True when the item's file is downloaded */
    public boolean isCached() {
        return cached;
    }

    public CacheItemState getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // Written by name rather than ordinal, so reordering the enum constants does not change
        // what is read back.
        dest.writeString(state.name());
        dest.writeInt(cached ? 1 : 0);
        dest.writeString(url);
    }
}
