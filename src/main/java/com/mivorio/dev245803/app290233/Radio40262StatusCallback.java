package com.mivorio.dev245803.app290233;

/**
 * Fills the track info fields from listener stats for one item, then shows dialog 2.
 */
final class Radio40262StatusCallback implements InfoListener {
    final Radio40262 radio;
    final AudioItem item;

    Radio40262StatusCallback(Radio40262 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ListenerStats stats) {
        radio.removeDialog(3);
        Radio40262.clearInfoLoader(radio);

        // Null stats and the shared empty stats both fall back to the plain title with no status
        // text.
        if (stats != null && stats != ListenerStats.empty()) {
            String eol = System.getProperty("line.separator");

            if (stats.getSongTitle().length() > 0)
                radio.trackInfoTitle = item.getTitle() + eol + eol + stats.getSongTitle();
            else
                radio.trackInfoTitle = item.getTitle();

            // Any nonzero status counts as online. For example, status 1 with 12 current and 9
            // unique listeners gives "Status: online" and then "Current Listeners: 12 (9 unique)".
            radio.trackInfoShoutcast = (stats.getStatus() != 0 ? "Status: online" : "Status: offline")
                + eol + "Current Listeners: " + stats.getCurrentListeners() + " ("
                + stats.getUniqueListeners() + " unique)" + eol
                + "Peak Listeners: " + stats.getPeakListeners() + eol
                + "Max Listeners: " + stats.getMaxListeners() + eol
                + "Bitrate: " + stats.getBitrate();
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }

        // Stats have no artist, album or year, so these are blanked and no value from an earlier
        // lookup stays in them.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        Radio40262.bindTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio40262.clearTrackInfo(radio);
        radio.showDialog(2);
    }
}
