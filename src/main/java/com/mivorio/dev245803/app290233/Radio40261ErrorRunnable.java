/*
 * Closes the radio's getting-track-info progress dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev245803.app290233;

import android.widget.Toast;

final class Radio40261ErrorRunnable implements Runnable {

	final Radio40261 radio;

	Radio40261ErrorRunnable(Radio40261 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio40261.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG)
				.show();
	}
}
