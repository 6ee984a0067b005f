/*
 * Runnable for Radio40260 that shows or hides its timeCurrentView on each run, reading and
 * inverting the activity's shared blinkVisible flag. It touches a view, so it must run on the UI
 * thread.
 */
package com.mivorio.dev245803.app290233;

import android.view.View;

final class Radio40260BlinkTask implements Runnable {	
	final Radio40260 radio;
	
	Radio40260BlinkTask(final Radio40260 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Each run shows or hides the view, then flips blinkVisible, so repeated runs blink; with
		// no view the flag stays put.
		if(this.radio.timeCurrentView != null) {
			if(this.radio.blinkVisible) {
				this.radio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			boolean toggled = (this.radio.blinkVisible ? false : true);
			this.radio.blinkVisible = toggled;
		}
	}
}
