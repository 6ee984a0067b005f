/*
 * Cancel listener that clears Radio40260's showingTrackInfo flag when its dialog is cancelled.
 * Radio40260DialogClickListener covers the button path.
 */
package com.mivorio.dev245803.app290233;

import android.content.DialogInterface;

final class Radio40260DialogCancelListener implements
		android.content.DialogInterface.OnCancelListener {

	final Radio40260 radio;

	Radio40260DialogCancelListener(Radio40260 radio) {
		this.radio = radio;
	}

	/**
	 * Cancelling clears showingTrackInfo, which is set true whenever track info is shown.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
