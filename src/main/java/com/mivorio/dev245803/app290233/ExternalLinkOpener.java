/*
 * Hands a URL to whichever activity handles ACTION_VIEW for it.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link in the app that handles it. ActivityNotFoundException reaches the caller.
 */
final class ExternalLinkOpener {
    private ExternalLinkOpener() {
    }

    static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context, such as a Service or the application
        // context, needs FLAG_ACTIVITY_NEW_TASK or startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
