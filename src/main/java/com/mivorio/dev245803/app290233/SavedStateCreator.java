/*
 * Implements Parcelable.Creator for SlidingPanel.SavedState: createFromParcel builds the state
 * from the parcel through its two-argument constructor, and newArray makes typed arrays.
 */
package com.mivorio.dev245803.app290233;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The CREATOR of SlidingPanel.SavedState.
 */
class SavedStateCreator implements Parcelable.Creator<SlidingPanel.SavedState> {
    public SlidingPanel.SavedState createFromParcel(Parcel in) {
        return new SlidingPanel.SavedState(in, (byte) 0);
    }

    public SlidingPanel.SavedState[] newArray(int size) {
        return new SlidingPanel.SavedState[size];
    }
}
