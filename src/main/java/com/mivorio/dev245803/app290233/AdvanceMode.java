/*
 * Passed to Playlist.advance: AudioService sends MANUAL from skip and AUTOMATIC from onCompletion.
 */
package com.mivorio.dev245803.app290233;

/**
 * Who moves a playlist on: the user (MANUAL, the Next button) or the end of a track (AUTOMATIC).
 * Only an automatic advance stays on the track when the repeat mode is ONE_TRACK.
 */
enum AdvanceMode {
    MANUAL,
    AUTOMATIC
}
