/*
 * Immutable holder of a stream server's counters. It is built by parse from the body of the stats
 * page, or is the shared empty instance. A real offline stream can also read all zeros, so a
 * failed load must be told apart by comparing with empty(), not by the values.
 */
package com.mivorio.dev245803.app290233;

/**
 * The stats a SHOUTcast (v1) server gives for its stream on its /7.html page: current listeners,
 * stream status (0 = offline), peak, maximum and unique listeners, bitrate and the song title.
 */
final class ListenerStats {
    /**
     * All zeros and an empty title; this instance stands for "no stats".
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared instance that stands for no stats; compared by reference. */
    static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * Parses the body of a /7.html page, e.g. "&lt;html&gt;&lt;body&gt;12,1,35,100,9,128,Artist -
     * Song&lt;/body&gt;&lt;/html&gt;"; the song title may hold commas. Null when it is not such a page.
     */
    static ListenerStats parse(String page) {
        // Every tag is removed first, leaving only the comma list, e.g. "12,1,35,100,9,128,Artist
        // - Song".
        String text = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps any commas of the title in the last field: "...,128,A, B" gives the
        // title "A, B".
        String[] fields = text.split(",", 7);
        // Exactly six numbers without a title are accepted and give the title "".
        if (fields.length < 6) {
            return null;
        }
        try {
            int[] values = new int[6];
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
            return new ListenerStats(values[0], values[1], values[2], values[3], values[4],
                    values[5], fields.length > 6 ? fields[6].trim() : "");
        } catch (NumberFormatException e) {
            return null;
        }
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    /** The stream status: 0 when the server has no source (offline), 1 when it is up. */
    int getStatus() {
        return status;
    }

    boolean isStreamUp() {
        return status != 0;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    /** In kbit/s. */
    int getBitrate() {
        return bitrate;
    }

    /** The song now on air; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
