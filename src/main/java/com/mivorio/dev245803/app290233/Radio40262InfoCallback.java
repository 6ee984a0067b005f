/*
 * Receives track metadata for an item, closes loading dialog 3, fills title and description from
 * the item and artist, album and year from the info, then opens track info dialog 2.
 */
package com.mivorio.dev245803.app290233;

final class Radio40262InfoCallback implements TrackInfoListener {
    final Radio40262 radio;
    final AudioItem item;

    Radio40262InfoCallback(Radio40262 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        radio.loadTask = null;

        radio.trackInfoTitle = item.getTitle();
        // A null info still opens the dialog, with artist, album and year left empty.
        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // trackItem is cleared only after every field is set, just before showDialog.
        radio.trackItem = null;
        radio.showDialog(2);
    }
}
