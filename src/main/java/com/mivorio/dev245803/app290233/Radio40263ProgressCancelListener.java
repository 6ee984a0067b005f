/*
 * Cancel handler for the track info progress dialog. It stops the running lookup, forgets the item
 * and the task, and removes the dialog so that it is built afresh next time.
 */
package com.mivorio.dev245803.app290233;

import android.content.DialogInterface;

/**
 * On cancel, stops Radio40263's track-info load with interruption allowed, clears its loader state
 * and removes dialog 3.
 */
final class Radio40263ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Radio40263 radio;

    Radio40263ProgressCancelListener(Radio40263 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Nothing happens if no load task is set.
        if (radio.itemTask != null) {
            radio.itemTask.cancel(true);
            radio.infoItem = null;
            radio.itemTask = null;
            // The dialog is removed only together with a running task.
            radio.removeDialog(Radio40263.DIALOG_ID_GET_TRACK_INFO);
        }
    }
}
