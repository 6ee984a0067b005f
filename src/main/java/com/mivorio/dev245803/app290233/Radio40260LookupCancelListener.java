/*
 * Cancel listener for the GETTING_TRACK_INFO dialog. It stops the activity's running lookup task,
 * forgets the item being looked up, and removes the dialog so the next show builds it anew.
 */
package com.mivorio.dev245803.app290233;

import android.content.DialogInterface;

final class Radio40260LookupCancelListener implements
		android.content.DialogInterface.OnCancelListener {

	final Radio40260 radio;

	Radio40260LookupCancelListener(Radio40260 radio) {
		this.radio = radio;
	}

	/**
	 * Does nothing when no loader task exists. cancel(true) may interrupt a running task, then
	 * the item and the task are cleared.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (radio.loaderTask != null) {
			radio.loaderTask.cancel(true);
			radio.trackInfoItem = null;
			radio.loaderTask = null;
			radio.removeDialog(Radio40260.GETTING_TRACK_INFO_DIALOG_ID);
		}
	}
}
