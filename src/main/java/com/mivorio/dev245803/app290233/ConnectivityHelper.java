/*
 * Answers network questions for static code that holds no Context. setContext stores one context
 * in a volatile field, so a probe on any thread sees the latest one. Each probe reads that field
 * once, asks ConnectivityManager for the active network, and checks its connection and its type.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network probes without a Context argument. The app's setup hands over the application
 * context through setContext; until then every probe answers false.
 */
public final class ConnectivityHelper {

    /**
     * Holding the application context rather than an Activity keeps this static field from keeping
     * an Activity alive.
     */
    private static volatile Context context;

    private ConnectivityHelper() {
    }

    /** Keeps the application context of the given context for the probes */
    public static void setContext(Context ctx) {
        // getApplicationContext can return null; the given context itself is kept in that case.
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    private static NetworkInfo getActiveNetwork() {
        // Read once into a local, so a concurrent setContext cannot change it between the null
        // check and its use.
        Context ctx = context;
        if (ctx == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and a missing active network both come back as null, which every probe
        // treats as false.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /** True when a network is connected */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /** True when the connected network is Wi-Fi */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        // Other network types, such as Ethernet, give false here and in isMobileConnected, while
        // isAvailable answers true for them.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the connected network is mobile data */
    public static boolean isMobileConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
