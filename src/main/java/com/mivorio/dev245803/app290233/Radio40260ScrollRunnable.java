/*
 * Scrolls the ScrollView given at construction back to the vertical offset held by the Radio40260
 * activity.
 */
package com.mivorio.dev245803.app290233;

import android.widget.ScrollView;

final class Radio40260ScrollRunnable implements Runnable {

	final Radio40260 radio;

	Radio40260ScrollRunnable(Radio40260 radio, ScrollView scrollView) {
		this.radio = radio;
		view = scrollView;
	}

	/**
	 * trackInfoScrollY is read when this runs, not when it is built. The horizontal position is
	 * always 0.
	 */
	@Override
	public final void run() {
		view.scrollTo(0, radio.trackInfoScrollY);
	}

	final ScrollView view;

}
