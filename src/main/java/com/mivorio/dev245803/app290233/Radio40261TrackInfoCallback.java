/*
 * Handles a finished track metadata lookup: it closes the progress dialog and clears loadTask and
 * trackInfoItem. It copies artist, album and year from the result, or blanks them when the result
 * is null. Then it opens the track info dialog with an empty status text and the scroll reset to
 * the top.
 */
package com.mivorio.dev245803.app290233;

final class Radio40261TrackInfoCallback implements TrackInfoListener {

	final Radio40261 radio;

	Radio40261TrackInfoCallback(Radio40261 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		radio.removeDialog(Radio40261.DIALOG_GETTING_TRACK_INFO);
		radio.loadTask = null;
		radio.trackInfoTitle = item.getTitle();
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
		radio.trackInfoItem = null;
		radio.showDialog(Radio40261.DIALOG_TRACK_INFO);
	}

	final AudioItem item;

}
