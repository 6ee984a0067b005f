/*
 * Looks up dashboard icons by row position in a resource array. It uses the Resources of the given
 * context unless setResources replaces them.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Gives the dashboard icon of a row position, from the activity_icons array.
 */
final class DashboardIconSource {
    private Resources resources;

    DashboardIconSource(Context context) {
        this.resources = context.getResources();
    }

    void setResources(Resources resources) {
        this.resources = resources;
    }

    /**
     * Returns the icon for the position, or null when the array has none there.
     */
    Drawable getDrawable(int position) {
        // A new TypedArray is obtained on every call, so each lookup reads the array again.
        TypedArray icons = this.resources.obtainTypedArray(R.array.activity_icons);
        try {
            return icons.getDrawable(position);
        } finally {
            // finally runs after the return value has been computed, so the drawable is loaded
            // before the array is recycled, and recycling happens even if getDrawable throws.
            icons.recycle();
        }
    }
}
