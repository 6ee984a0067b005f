/*
 * Maps the text of a track_types entry to a track kind. Two predicates tell the player whether a
 * track is a live stream or an asset already on the device.
 */
package com.mivorio.dev245803.app290233;

import java.util.Locale;

/**
 * The kind of a track, as named in the stations' track_types arrays: a file in the playlist's
 * asset folder, an audio file on the web, a live stream, or a playlist file (.m3u / .pls) that
 * the playlist manager expands into its tracks.
 */
enum TrackType {
    ASSET,
    REMOTE_FILE,
    LIVE_STREAM,
    PLAYLIST,
    UNKNOWN;

    boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /** True for a track that is on the device already. */
    boolean isLocal() {
        return this == ASSET;
    }

    /** Parses an entry of a track_types array; an unknown name gives UNKNOWN. */
    static TrackType fromString(String name) {
        if (name != null) {
            try {
                // Trimming and upper-casing lets " live_stream" match LIVE_STREAM. Locale.US keeps
                // the case mapping independent of the device language, such as the Turkish dotless
                // i.
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                // not a track type
            }
        }
        return UNKNOWN;
    }
}
