/*
 * Lifecycle hooks that the screens call at each stage, from creation to back press; every body is
 * empty, so calls have no effect and their order does not matter.
 */
package com.mivorio.dev245803.app290233;

import android.app.Activity;

/**
 * Stand-in for the analytics hooks of the screens' lifecycle. Analytics are off in this app (the About dialog hides
 * its analytics notice), so every hook records and sends nothing.
 */
final class ActivityTracker {
    private ActivityTracker() {
    }

    static void activityCreated(Activity activity) {
    }

    static void activityStarted(Activity activity) {
    }

    static void activityResumed(Activity activity) {
    }

    static void paused() {
    }

    static void activityPaused(Activity activity) {
    }

    static void stopped() {
    }

    static void restarted() {
    }

    static void activityDestroyed(Activity activity) {
    }

    static void activityBackPressed(Activity activity) {
    }
}
