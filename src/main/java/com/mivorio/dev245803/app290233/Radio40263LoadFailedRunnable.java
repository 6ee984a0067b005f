/*
 * Fallback for a track info lookup that failed. It drops the progress dialog and loader state,
 * fills the info fields from the item alone and opens the track info dialog.
 */
package com.mivorio.dev245803.app290233;

/**
 * Shows Radio40263's dialog 2 with only the item's own title and description; every looked-up
 * field is blanked.
 */
final class Radio40263LoadFailedRunnable implements Runnable {
    final Radio40263 radio;
    final AudioItem item;

    Radio40263LoadFailedRunnable(Radio40263 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio40263.DIALOG_ID_GET_TRACK_INFO);
        radio.itemTask = null;
        radio.infoItem = null;

        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // An offset of 0 makes the info dialog open scrolled to the top.
        radio.trackInfoScrollY = 0;
        // The flag marks the info dialog as showing until a cancel or button listener clears it.
        radio.showingTrackInfo = true;
        radio.showDialog(Radio40263.DIALOG_ID_TRACK_INFO);
    }
}
