/*
 * Carries a context and a message so that a toast can be shown later.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a feed error as a long toast; RssService posts it to the main thread.
 */
final class ErrorRunnable implements Runnable {
    private final Context context;
    private final String message;

    ErrorRunnable(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public final void run() {
        // Toast needs a thread with a Looper, so run belongs on the main thread.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
