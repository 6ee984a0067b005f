/*
 * Opens the track info dialog without any lookup result: only the item's title and description are
 * filled. The other fields are blanked, loadTask and trackInfoItem are cleared, and the scroll
 * offset starts at zero.
 */
package com.mivorio.dev245803.app290233;

final class Radio40261TrackInfoRunnable implements Runnable {

	final Radio40261 radio;

	Radio40261TrackInfoRunnable(Radio40261 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio40261.DIALOG_GETTING_TRACK_INFO);
		radio.loadTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(Radio40261.DIALOG_TRACK_INFO);
	}

	final AudioItem item;

}
