/*
 * Reports on the Radio40260 screen that track info could not be loaded, and closes the
 * GETTING_TRACK_INFO_DIALOG_ID loading dialog that was waiting for it.
 */
package com.mivorio.dev245803.app290233;

import android.widget.Toast;

final class Radio40260TrackInfoErrorRunnable implements Runnable {

	final Radio40260 radio;

	Radio40260TrackInfoErrorRunnable(Radio40260 radio) {
		this.radio = radio;
	}

	/**
	 * Drops dialog 3 and shows a long toast. showingTrackInfo and the stored track fields are left
	 * unchanged.
	 */
	@Override
	public final void run() {
		radio.removeDialog(Radio40260.GETTING_TRACK_INFO_DIALOG_ID);
		Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG)
				.show();
	}
}
