/*
 * Handles stream status before playback. Missing or empty stats, and an offline stream, each
 * report an error. Otherwise, unless a playback error is already flagged, it queues the service's
 * pending start task for 100 ms later, resets the media player, marks playback Stopped and
 * broadcasts that state.
 */
package com.mivorio.dev245803.app290233;

final class StreamResultListener implements InfoListener {
    final AudioService service;

    StreamResultListener(AudioService service) {
        this.service = service;
    }

    @Override
    public final void onInfoLoaded(ListenerStats streamStats) {
        // Empty stats are detected by identity with ListenerStats.empty().
        if (streamStats == null || streamStats == ListenerStats.empty()) {
            this.service.reportError(this.service.getString(R.string.error_accessing_audio_file));
            return;
        }
        if (!streamStats.isStreamUp()) {
            this.service.reportError(this.service.getString(R.string.shoutcast_stream_offline));
            return;
        }
        // If a playback error is already flagged, the access error is reported instead of
        // restarting.
        if (!this.service.hasPlaybackError) {
            this.service.handler.postDelayed(this.service.pendingStartTask, 100);
            this.service.mediaPlayer.reset();
            this.service.playbackState = PlaybackState.Stopped;
            this.service.broadcastState();
            return;
        }
        this.service.reportError(this.service.getString(R.string.error_accessing_audio_file));
    }
}
