/*
 * Handles listener statistics for a stream item by closing the progress dialog, clearing loadTask
 * and trackInfoItem, filling the radio's track info fields, and opening the track info dialog.
 * With stats, the title gains the song title and a multi-line status text is built; null or empty
 * stats keep the plain title and an empty status. Artist, album and year are blanked in both
 * cases, and the scroll offset starts at zero.
 */
package com.mivorio.dev245803.app290233;

final class Radio40261StreamInfoCallback implements InfoListener {

	final Radio40261 radio;

	Radio40261StreamInfoCallback(Radio40261 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ListenerStats stats) {
		radio.removeDialog(Radio40261.DIALOG_GETTING_TRACK_INFO);
		radio.loadTask = null;
		// Both null and the shared empty() instance count as no data; the comparison is by
		// reference.
		if (stats != null && stats != ListenerStats.empty()) {
			String separator = System.getProperty("line.separator");
			// Example: item title Jazz FM and song title Blue give Jazz FM, a blank line, then
			// Blue; an empty song title leaves just Jazz FM.
			if (stats.getSongTitle().length() > 0)
				radio.trackInfoTitle = (new StringBuilder()).append(item.getTitle())
						.append(separator).append(separator).append(stats.getSongTitle())
						.toString();
			else
				radio.trackInfoTitle = item.getTitle();
			// A getStatus of 0 reads offline and any other value reads online; the lines are
			// joined with the system line separator.
			radio.trackInfoShoutcast = (new StringBuilder())
					.append(stats.getStatus() != 0 ? "Status: online"
							: "Status: offline").append(separator)
					.append("Current Listeners: ")
					.append(stats.getCurrentListeners()).append(" (")
					.append(stats.getUniqueListeners()).append(" unique)")
					.append(separator).append("Peak Listeners: ")
					.append(stats.getPeakListeners()).append(separator)
					.append("Max Listeners: ")
					.append(stats.getMaxListeners()).append(separator)
					.append("Bitrate: ").append(stats.getBitrate())
					.toString();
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
		radio.trackInfoItem = null;
		radio.showDialog(Radio40261.DIALOG_TRACK_INFO);
	}

	final AudioItem item;

}
