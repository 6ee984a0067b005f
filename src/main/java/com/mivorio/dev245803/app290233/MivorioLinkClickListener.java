/*
 * Click handler that opens a link, read from a string resource, through ExternalLinkOpener.
 */
package com.mivorio.dev245803.app290233;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.View;

/**
 * Opens the developer's site when the About dialog's logo or banner is clicked.
 */
final class MivorioLinkClickListener implements View.OnClickListener {
    private final Context context;

    MivorioLinkClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        try {
            // When no app can handle the link, the ActivityNotFoundException is swallowed and the
            // click has no effect.
            ExternalLinkOpener.open(this.context, this.context.getString(R.string.mivorio_url));
        } catch (ActivityNotFoundException e) {
            // no browser: the click does nothing
        }
    }
}
