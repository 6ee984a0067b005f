/*
 * Shows the track info dialog with only the item's title and description when no richer info is
 * available: it removes dialog 3, drops the load task, blanks the artist, album, year and listener
 * fields, resets the scroll to the top and opens dialog 2.
 */
package com.mivorio.dev245803.app290233;

final class Radio40262FallbackTask implements Runnable {
    final Radio40262 radio;
    final AudioItem item;

    Radio40262FallbackTask(Radio40262 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.loadTask = null;
        // Here trackItem is cleared before the fields are set; the callbacks clear it only after
        // binding.
        radio.trackItem = null;

        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
