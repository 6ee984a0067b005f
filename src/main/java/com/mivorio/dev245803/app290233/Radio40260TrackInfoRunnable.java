/*
 * Opens the Radio40260 track info dialog for an AudioItem using only the item's own title and
 * description. It first closes the loading dialog and clears the pending request fields.
 */
package com.mivorio.dev245803.app290233;

final class Radio40260TrackInfoRunnable implements Runnable {

	final Radio40260 radio;

	Radio40260TrackInfoRunnable(Radio40260 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Fallback without metadata: only title and description are filled, every other field is
	 * blank, and then dialog 2 is shown.
	 */
	@Override
	public final void run() {
		radio.removeDialog(Radio40260.GETTING_TRACK_INFO_DIALOG_ID);
		radio.loaderTask = null;
		// loaderTask and trackInfoItem are cleared before the fields are filled, the same
		// bookkeeping that the metadata callbacks do.
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(Radio40260.TRACK_INFO_DIALOG_ID);
	}

	final AudioItem item;

}
