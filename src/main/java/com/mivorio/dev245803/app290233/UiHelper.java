/*
 * Gives ConnectivityHelper the application context, which lives as long as the app, so the helper
 * keeps no activity alive.
 */
package com.mivorio.dev245803.app290233;

import android.app.Activity;

/**
 * The app's one-time setup, called by each screen at the end of onCreate: the helpers that are
 * asked without a Context get the application context here.
 */
final class UiHelper {
    private UiHelper() {
    }

    static void init(Activity activity) {
        ConnectivityHelper.setContext(activity.getApplicationContext());
    }
}
