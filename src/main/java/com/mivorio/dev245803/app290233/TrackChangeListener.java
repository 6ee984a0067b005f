/*
 * Takes resolved track info, sets the current stream's URL from it, refreshes now-playing and the
 * notification, and then starts playback. Null info, or info identical to TrackInfo.empty(), keeps
 * the current URL, but playStream is still called.
 */
package com.mivorio.dev245803.app290233;

final class TrackChangeListener implements TrackInfoListener {
    final AudioService service;

    TrackChangeListener(AudioService service) {
        this.service = service;
    }

    @Override
    public final void onInfoLoaded(TrackInfo playlistInfo) {
        if (!(playlistInfo == null || playlistInfo == TrackInfo.empty())) {
            StreamInfoBuilder builder = new StreamInfoBuilder(this.service.currentStream);
            builder.url = playlistInfo.getUrl();
            this.service.currentStream = builder.build();
            this.service.updateNowPlaying(this.service.getCurrentItem());
            this.service.updateNotification();
        }
        this.service.playStream();
    }
}
