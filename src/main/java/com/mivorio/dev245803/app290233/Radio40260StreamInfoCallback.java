/*
 * Receives listener statistics for a stream item and turns them into the text that the Radio40260
 * track info dialog shows. It closes the loading dialog, then builds the title and a multi-line
 * status block from the stats. It resets the other track fields and opens the track info dialog.
 * The AudioItem given at construction supplies the title and description whatever the stats hold.
 */
package com.mivorio.dev245803.app290233;

final class Radio40260StreamInfoCallback implements InfoListener {
   final Radio40260 radio;
   final AudioItem item;
   Radio40260StreamInfoCallback(final Radio40260 radio, final AudioItem item) {
      super();
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void onInfoLoaded(final ListenerStats stats) {
      // Dialog 3 is removed and the request cleared first, even when no stats came back.
      this.radio.removeDialog(Radio40260.GETTING_TRACK_INFO_DIALOG_ID);
      this.radio.loaderTask = null;
      // Null and the shared empty instance both count as no stats: the title only, with blank
      // stream info.
      if(stats != null && stats != ListenerStats.empty()) {
    	  String separator = System.getProperty("line.separator");
    	  // The song title goes two line breaks below the item title, only when non-empty.
    	  if(stats.getSongTitle().length() > 0) {
    		  this.radio.trackInfoTitle = this.item.getTitle() + separator + separator + stats.getSongTitle();
    	  } else {
    		  this.radio.trackInfoTitle = this.item.getTitle();
    	  }
          String status;
          // Any nonzero status counts as online.
          if(stats.getStatus() != 0) {
              status = "Status: online";
          } else {
              status = "Status: offline";
          }
    	  // Example: with 12 current and 8 unique listeners this line reads "Current Listeners: 12
    	  // (8 unique)". Like every line after the status, it is preceded by a line separator.
    	  String currentListeners = separator + "Current Listeners: " + stats.getCurrentListeners() + " (" + stats.getUniqueListeners() + " unique)";
          String peakListeners = separator + "Peak Listeners: " + stats.getPeakListeners();
          String maxListeners = separator + "Max Listeners: " + stats.getMaxListeners();
          String bitrate = separator + "Bitrate: " + stats.getBitrate();
          
          // The status line goes first with no leading separator, so the block never starts with a
          // blank line.
          StringBuilder builder = new StringBuilder();
          builder.append(status);
          builder.append(currentListeners);
          builder.append(peakListeners);
          builder.append(maxListeners);
          builder.append(bitrate);
          this.radio.trackInfoShoutcast = builder.toString();
      } else {
    	  this.radio.trackInfoTitle = this.item.getTitle();
    	  this.radio.trackInfoShoutcast = "";
      }
      // Artist, album and year are always cleared; the description always comes from the item.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      // The item's description is used as it is, even when stats were loaded.
      this.radio.trackInfoDescription = this.item.getDescription();
      this.radio.trackInfoScrollY = 0;
      // The flag is set and the dialog prepared before dialog 2 is shown.
      this.radio.showingTrackInfo = true;
      this.radio.trackInfoItem = null;
      this.radio.showDialog(Radio40260.TRACK_INFO_DIALOG_ID);
   }
}
