/*
 * Receives track metadata for an item, closes the loading dialog, fills title and description from
 * the item and artist, album and year from the info, then opens the track info dialog through the
 * activity's named dialog ids.
 */
package com.mivorio.dev245803.app290233;

final class Radio40263InfoCallback implements TrackInfoListener {
    final Radio40263 radio;
    final AudioItem item;

    Radio40263InfoCallback(Radio40263 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        radio.removeDialog(Radio40263.DIALOG_ID_GET_TRACK_INFO);
        radio.itemTask = null;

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
        // infoItem is cleared only after every field is filled and itemTask is dropped, just
        // before the dialog opens.
        radio.infoItem = null;
        radio.showDialog(Radio40263.DIALOG_ID_TRACK_INFO);
    }
}
