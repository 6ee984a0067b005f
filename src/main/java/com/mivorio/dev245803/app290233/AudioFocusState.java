/*
 * Three audio focus levels: none, none but ducking allowed, and full focus.
 */
package com.mivorio.dev245803.app290233;

enum AudioFocusState {
    NoFocusNoDuck,
    NoFocusCanDuck,
    Focused
}
