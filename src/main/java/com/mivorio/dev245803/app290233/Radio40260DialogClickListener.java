/*
 * Button listener that clears Radio40260's showingTrackInfo flag on any click.
 * Radio40260DialogCancelListener covers the cancel path.
 */
package com.mivorio.dev245803.app290233;

import android.content.DialogInterface;

final class Radio40260DialogClickListener implements DialogInterface.OnClickListener {

	final Radio40260 radio;

	Radio40260DialogClickListener(Radio40260 radio) {
		this.radio = radio;
	}

	/**
	 * Any button, whatever its index, clears showingTrackInfo the same way cancelling does.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int i) {
		radio.showingTrackInfo = false;
	}
}
