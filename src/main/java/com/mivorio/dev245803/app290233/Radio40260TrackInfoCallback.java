/*
 * Receives track metadata for an AudioItem and fills the Radio40260 track info fields from it,
 * then closes the loading dialog and opens the track info dialog. Title and description always
 * come from the item given at construction. Artist, album and year come from the metadata when it
 * is present.
 */
package com.mivorio.dev245803.app290233;

final class Radio40260TrackInfoCallback implements TrackInfoListener {

	final Radio40260 radio;

	Radio40260TrackInfoCallback(Radio40260 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		radio.removeDialog(Radio40260.GETTING_TRACK_INFO_DIALOG_ID);
		radio.loaderTask = null;
		// The item's own title is used even when metadata was loaded.
		radio.trackInfoTitle = item.getTitle();
		// A null info leaves artist, album and year blank instead of failing.
		if (info != null) {
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast text is always cleared here.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		// Set before dialog 2 appears; its cancel and click listeners set it back to false.
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(Radio40260.TRACK_INFO_DIALOG_ID);
	}

	final AudioItem item;

}
