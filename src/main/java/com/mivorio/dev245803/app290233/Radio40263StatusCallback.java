/*
 * Receives listener statistics for a stream item, closes the loading dialog and fills the track
 * info fields before showing the track info dialog. With stats, the title gets the current song
 * added and a multi-line status block is built; without them, only the item's title and
 * description show.
 */
package com.mivorio.dev245803.app290233;

final class Radio40263StatusCallback implements InfoListener {
    final Radio40263 radio;
    final AudioItem item;

    Radio40263StatusCallback(Radio40263 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ListenerStats stats) {
        radio.removeDialog(Radio40263.DIALOG_ID_GET_TRACK_INFO);
        radio.itemTask = null;

        // The empty instance is compared by reference, so only that shared object counts as having
        // no stats.
        if (stats != null && stats != ListenerStats.empty()) {
            String eol = System.getProperty("line.separator");

            // An empty song title keeps the plain item title rather than adding two blank
            // separators.
            if (stats.getSongTitle().length() > 0)
                radio.trackInfoTitle = item.getTitle() + eol + eol + stats.getSongTitle();
            else
                radio.trackInfoTitle = item.getTitle();

            // Any nonzero status reads as online; e.g. status 1 with 12 current and 9 unique
            // listeners gives the lines Status: online and Current Listeners: 12 (9 unique).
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

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // infoItem is cleared only after every field is filled, just before the dialog opens.
        radio.infoItem = null;
        radio.showDialog(Radio40263.DIALOG_ID_TRACK_INFO);
    }
}
