/*
 * Drives the blinking of the Radio40261 current-time view. Each run acts once, so the blink
 * repeats only while the runnable keeps being run.
 */
package com.mivorio.dev245803.app290233;

final class Radio40261BlinkRunnable implements Runnable {

	final Radio40261 radio;

	Radio40261BlinkRunnable(Radio40261 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Each run shows the view if blinkVisible was true, otherwise hides it (INVISIBLE, space
		// kept), then flips the flag. A null view changes nothing.
		boolean toggled = false;
		if (radio.timeCurrentView != null) {
			if (radio.blinkVisible)
				radio.timeCurrentView.setVisibility(0);
			else
				radio.timeCurrentView.setVisibility(4);
			if (!radio.blinkVisible)
				toggled = true;
			radio.blinkVisible = toggled;
		}
	}
}
