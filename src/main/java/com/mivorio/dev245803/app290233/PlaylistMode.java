/*
 * The two orders a playlist can advance in, saved by name.
 */
package com.mivorio.dev245803.app290233;

/**
 * The order in which a playlist advances: as listed, or in a shuffled order.
 */
enum PlaylistMode {
    SEQUENTIAL,
    SHUFFLE
}
