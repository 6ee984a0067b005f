/*
 * Three plain constants with no fields; their ordinals follow the declared order.
 */
package com.mivorio.dev245803.app290233;

/**
 * What a playlist does at its end, or when a track ends: stop, repeat the track, or start over.
 */
enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
