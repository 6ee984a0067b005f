/*
 * When the loading dialog is cancelled, cancels the pending track-info load, forgets its item and
 * task and removes dialog 3; once loadTask is already null, nothing happens.
 */
package com.mivorio.dev245803.app290233;

import android.content.DialogInterface;

final class Radio40262CancelDialogListener implements DialogInterface.OnCancelListener {
    final Radio40262 radio;

    Radio40262CancelDialogListener(Radio40262 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.loadTask != null) {
            radio.loadTask.cancel(true);
            radio.trackItem = null;
            radio.loadTask = null;
            radio.removeDialog(3);
        }
    }
}
