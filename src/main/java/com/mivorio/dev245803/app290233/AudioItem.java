/*
 * Immutable value for one track that passes between components as a Parcelable. The constructor
 * turns every null into "" or UNKNOWN, so the getters never return null, and isSameItem compares
 * tracks by their content.
 */
package com.mivorio.dev245803.app290233;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: its URI (a file name in the playlist's asset folder or a web
 * URL, also the track's key in the audio cache), its texts and its {@link TrackType}.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.UNKNOWN);

    private final String uri;
    private final String title;
    private final String description;
    private final String artist;
    private final String album;
    private final String year;
    private final TrackType trackType;

    AudioItem(String uri, String title, String description, String artist, String album,
            String year, TrackType trackType) {
        // Null inputs become "", so the equals and startsWith calls below never meet null.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.trackType = trackType != null ? trackType : TrackType.UNKNOWN;
    }

    /** The shared item that stands for no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are the same track (URI, texts and type), or both are null. */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Artist, album and year are left out: the same track with newly read tags still matches,
        // so AudioService.startPlayback keeps it playing instead of restarting it.
        return a.uri.equals(b.uri) && a.title.equals(b.title)
                && a.description.equals(b.description) && a.trackType == b.trackType;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    TrackType getTrackType() {
        return trackType;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** True when the URI is a web address that others can open too. */
    public boolean hasShareableUri() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** True for a file on the web that the audio cache can download. */
    public boolean isDownloadable() {
        // Live streams and assets return false even when their uri is a web address.
        return trackType == TrackType.REMOTE_FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel; the type travels as its name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, which matches the write order; valueOf
            // throws for an unknown type name.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
