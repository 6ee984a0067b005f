package com.mivorio.dev245803.app290233;

/**
 * Updates the seek bar and the time text from the service position, and reposts itself every
 * second while playing.
 */
final class Radio40262ProgressTask implements Runnable {
    final Radio40262 radio;

    Radio40262ProgressTask(Radio40262 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService == null) return;

        if (radio.seekBar != null) {
            int pos = radio.audioService.getPosition();
            // A position of -1 is shown as "0:00".
            if (pos != -1) {
                radio.seekBar.setProgress(pos);
                Radio40262.setTimeText(radio, TimeFormatter.format(pos));
            } else {
                radio.seekBar.setProgress(pos);
                Radio40262.setTimeText(radio, "0:00");
            }

            // Once playback stops, rescheduling stops too, and the task must be posted again to
            // restart.
            if (radio.audioService.isPlaying())
                radio.seekBar.postDelayed(radio.progressUpdater, 1000);

            return;
        }

        // With no seek bar, the time view carries the repost, so it must be non-null after
        // prepareUi.
        Radio40262.prepareUi();
        int pos = radio.audioService.getPosition();
        if (pos != -1) {
            Radio40262.setTimeText(radio, TimeFormatter.format(pos));
        } else {
            Radio40262.setTimeText(radio, "0:00");
        }

        if (radio.audioService.isPlaying())
            radio.currentTimeView.postDelayed(radio.progressUpdater, 1000);
    }
}
