/*
 * Refreshes the Radio40260 position display from the bound audio service and keeps running once a
 * second while audio plays. It reads the position from radio.audioService and writes it to the
 * seek bar, if there is one, and always to the current-time text through setCurrentTime. It then
 * reposts radio.positionUpdater on whichever view is present. Nothing happens until audioService
 * is set, so this depends on the service connection having run first.
 */
package com.mivorio.dev245803.app290233;

final class Radio40260ProgressTask implements Runnable {
    final Radio40260 radio;

    Radio40260ProgressTask(final Radio40260 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        if(this.radio.audioService != null) {
            if(this.radio.seekBar != null) {
                int i = this.radio.audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the time text reads 0:00.
                if(i != -1) {
                    this.radio.seekBar.setProgress(i);
                    // TimeFormatter turns the service position into the displayed text, and the
                    // seek bar gets the same value, so the two stay in step.
                    String time = TimeFormatter.format(i);
                    this.radio.setCurrentTime(time);
                } else {
                    this.radio.seekBar.setProgress(i);
                    this.radio.setCurrentTime("0:00");
                }

                // Reposts itself every second only while playing; once playback stops the updates
                // end until posted again.
                if(this.radio.audioService.isPlaying()) {
                    this.radio.seekBar.postDelayed(this.radio.positionUpdater, 1000);
                }
            } else {
                int i = this.radio.audioService.getPosition();
                if(i != -1) {
                    String time = TimeFormatter.format(i);
                    this.radio.setCurrentTime(time);
                } else {
                    this.radio.setCurrentTime("0:00");
                }

                if(this.radio.audioService.isPlaying()) {
                    // Without a seek bar, the time view carries the next update.
                    this.radio.timeCurrentView.postDelayed(this.radio.positionUpdater, 1000);
                }
            }
        }
    }
}
