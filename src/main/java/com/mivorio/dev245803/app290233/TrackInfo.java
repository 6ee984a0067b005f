/*
 * Holds a URL and three tags as non-null strings, replacing null with "" in the constructor; the
 * getters return them unchanged.
 */
package com.mivorio.dev245803.app290233;

/**
 * What a loader found out about a track: the tags of an audio file (artist, album, year), or the
 * stream URL a playlist URL leads to. The texts are never null.
 */
final class TrackInfo {
    /**
     * Shared by every caller of empty(); a new instance built from four empty strings holds the
     * same texts but is a different object, so a reference check tells them apart.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "");

    private final String url;
    private final String artist;
    private final String album;
    private final String year;

    TrackInfo(String url, String artist, String album, String year) {
        // Null becomes "", so callers can call length or equals on every getter result without a
        // null check.
        this.url = url != null ? url : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /** The shared instance that stands for nothing found; compared by reference. */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getUrl() {
        return url;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
