/*
 * Single-value enum naming how tracks are played.
 */
package com.mivorio.dev245803.app290233;

/**
 * How the screens play their tracks; see {@link PodcastPreferences#getPlayerType}.
 */
enum PlayerType {
    STREAM
}
