/*
 * The player's states, from stopped through preparing to playing or paused.
 */
package com.mivorio.dev245803.app290233;

enum PlaybackState {
    Stopped,
    Preparing,
    Playing,
    Paused
}
