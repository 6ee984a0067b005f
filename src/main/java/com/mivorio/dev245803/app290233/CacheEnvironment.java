/*
 * Static checks that the audio cache makes before it uses storage or starts a download.
 */
package com.mivorio.dev245803.app290233;

import android.os.Environment;

/** Conditions for the audio cache: the storage it lives on and the network it downloads over. */
final class CacheEnvironment {

    private CacheEnvironment() {
    }

    /** True when external storage, which holds the cache folder, is mounted writable */
    static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so read-only, removed or shared storage all give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when downloads go over mobile data, where they are restricted */
    static boolean isDownloadRestricted() {
        // Also gives false when ConnectivityHelper has no context yet or no network is connected.
        return ConnectivityHelper.isMobileConnected();
    }
}
