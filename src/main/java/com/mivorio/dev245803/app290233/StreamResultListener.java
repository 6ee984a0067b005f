package com.mivorio.dev245803.app290233;

final class StreamResultListener implements InfoListener {
    final AudioService service;

    StreamResultListener(AudioService service) {
        this.service = service;
    }

    @Override
    public final void onStreamResult(ListenerStats streamStats) {
        if (streamStats == null || streamStats == ListenerStats.none()) {
            AudioService.access$3500(this.service, this.service.getString(R.string.error_accessing_audio_file));
            return;
        }
        if (!streamStats.isStreamUp()) {
            AudioService.access$3500(this.service, this.service.getString(R.string.shoutcast_stream_offline));
            return;
        }
        if (!this.service.hasPlaybackError) {
            // With no earlier error, pendingStartTask runs after 100 ms and the player is reset to
            // Stopped.
            this.service.handler.postDelayed(this.service.pendingStartTask, 100);
            this.service.playerHelper.reset();
            this.service.state = PlaybackState.Stopped;
            AudioService.access$4600(this.service);
            return;
        }
        AudioService.access$3500(this.service, this.service.getString(R.string.error_accessing_audio_file));
    }
}
