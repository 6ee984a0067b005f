/*
 * Answers whether an ad banner can be shown: false for every context, null included.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;

/**
 * Stand-in for the ad banner's availability: the app serves no ads, so no banner is ever available.
 */
public final class BannerAvailability {
    public static boolean isAvailable(Context context) {
        return false;
    }
}
