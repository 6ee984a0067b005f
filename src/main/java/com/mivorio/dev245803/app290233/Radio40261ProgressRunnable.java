/*
 * Updates the Radio40261 position display from the audio service and keeps reposting
 * radio.positionUpdater while audio plays. The seek bar, when present, gets the raw position, and
 * the time label gets it formatted by TimeFormatter. Nothing happens until the service connection
 * has set audioService.
 */
package com.mivorio.dev245803.app290233;

final class Radio40261ProgressRunnable implements Runnable {

	final Radio40261 radio;

	Radio40261ProgressRunnable(Radio40261 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// The outer if has no braces, so the whole seek-bar if/else is its body.
		if (radio.audioService != null)
			if (radio.seekBar != null) {
				int i = radio.audioService.getPosition();
				// -1 means no position: the label shows "0:00" while the bar still receives -1.
				if (i != -1) {
					radio.seekBar.setProgress(i);
					radio.setTimeText(TimeFormatter.format(i));
				} else {
					radio.seekBar.setProgress(i);
					radio.setTimeText("0:00");
				}
				// Reposts positionUpdater every second only while playing, so updates stop once
				// playback ends.
				if (radio.audioService.isPlaying())
					radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
			} else {
				// Without a seek bar only the time label is updated, and reposting goes through
				// timeCurrentView.
				int j = radio.audioService.getPosition();
				if (j != -1) {
					radio.setTimeText(
							TimeFormatter.format(j));
				} else {
					radio.setTimeText("0:00");
				}
				if (radio.audioService.isPlaying())
					radio.timeCurrentView.postDelayed(
							radio.positionUpdater, 1000L);
			}
	}
}
