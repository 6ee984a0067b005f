/*
 * Parcelable creator that rebuilds a CacheItem through its Parcel constructor and allocates
 * CacheItem arrays of the requested size.
 */
package com.mivorio.dev245803.app290233;

import android.os.Parcel;
import android.os.Parcelable;

final class CacheItemCreator implements Parcelable.Creator {
    CacheItemCreator() {
    }

    @Override
    public final CacheItem createFromParcel(Parcel source) {
        return new CacheItem(source);
    }

    @Override
    public final CacheItem[] newArray(int size) {
        return new CacheItem[size];
    }
}
