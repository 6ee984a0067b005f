/*
 * Clears the radio's showingTrackInfo flag on any click in its dialog; the button index is
 * ignored.
 */
package com.mivorio.dev245803.app290233;

import android.content.DialogInterface;

final class Radio40261DialogClickListener implements DialogInterface.OnClickListener {

	final Radio40261 radio;

	Radio40261DialogClickListener(Radio40261 radio) {
		this.radio = radio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int i) {
		radio.showingTrackInfo = false;
	}
}
