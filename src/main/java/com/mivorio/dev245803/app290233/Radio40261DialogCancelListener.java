/*
 * Clears the radio's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.mivorio.dev245803.app290233;

import android.content.DialogInterface;

final class Radio40261DialogCancelListener implements
		android.content.DialogInterface.OnCancelListener {

	final Radio40261 radio;

	Radio40261DialogCancelListener(Radio40261 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
