/*
 * Single-value enum for playlist loading; Playlist stores and parcels it.
 */
package com.mivorio.dev245803.app290233;

/**
 * How a playlist's tracks are loaded; the screens build theirs with AUTOMATIC.
 */
enum LoadMode {
    AUTOMATIC
}
