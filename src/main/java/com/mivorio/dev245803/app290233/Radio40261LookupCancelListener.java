package com.mivorio.dev245803.app290233;

import android.content.DialogInterface;

final class Radio40261LookupCancelListener implements
		android.content.DialogInterface.OnCancelListener {

	final Radio40261 radio;

	Radio40261LookupCancelListener(Radio40261 radio) {
		this.radio = radio;
	}

	/**
	 * Does nothing when no load task exists. cancel(true) may interrupt a running task, then
	 * the item and the task are cleared.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (radio.loadTask != null) {
			radio.loadTask.cancel(true);
			radio.trackInfoItem = null;
			radio.loadTask = null;
			radio.removeDialog(Radio40261.DIALOG_GETTING_TRACK_INFO);
		}
	}
}
