/*
 * Holds a station's items and the play position, with order as the sequence that advance and
 * previous walk. The order is either the identity or a shuffle that starts at the current track.
 * It is rebuilt by setPlaylistMode, and also whenever its length no longer matches the items, so a
 * shuffled order is drawn afresh after the items change. Instances travel between components as
 * Parcelables, and every field, order included, is written and read in the same sequence.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one station with its current track, the playback state shown in the list and
 * the shuffle and repeat modes. A playlist is known by its id, the station's asset folder, so
 * the playlist a manager loads or expands again is the same playlist as the one before.
 * Built by {@link PlaylistBuilder}, stored by {@link PlaylistSerializer}.
 */
public class Playlist implements Parcelable {

    String id;
    String activityClassName;
    String folder;
    String title;
    String description;
    String artworkUri;
    int flags;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means there is no current track; setCurrentIndex only ever stores a valid index or -1.
     */
    int currentIndex = -1;
    PlaybackState playerState = PlaybackState.Stopped;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** The play order, indexes into items: as listed, or shuffled in SHUFFLE mode. */
    int[] order = new int[0];

    Playlist() {
    }

    /**
     * True when one of the station's tracks is a playlist file that the playlist manager has to
     * expand (off the main thread) before the list can be shown.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        // The two resource arrays are walked together up to the shorter one; a playlist entry with
        // an empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromString(types[i]) == TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** True for the same playlist (the same id), also when it is another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even the playlist's own id.
        return other != null && id != null && id.equals(other.id);
    }

    /** True only for this very object. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    public String getId() {
        return id;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    /** The asset folder that the tracks' asset file names are relative to. */
    public String getFolder() {
        return folder;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtworkUri() {
        return artworkUri;
    }

    public int getFlags() {
        return flags;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The URI of the item at index, its key in the audio cache; null when there is none. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    /** The index of the same item (see {@link AudioItem#isSameItem}), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this URI, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicate URIs, only the first match is returned.
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The current track's index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current track; an index out of range leaves no current track. */
    public void setCurrentIndex(int index) {
        // With three items, both 5 and -3 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public PlaybackState getPlayerState() {
        return playerState;
    }

    public void setPlaybackState(PlaybackState state) {
        // null is stored as Stopped, so getPlayerState never returns null; the mode setters below
        // do the same.
        playerState = state != null ? state : PlaybackState.Stopped;
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    /** Sets the mode and makes a new play order: shuffled ones start at the current track. */
    public void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode != null ? mode : PlaylistMode.SEQUENTIAL;
        makeOrder();
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode != null ? mode : RepeatMode.OFF;
    }

    /**
     * Moves to the next track of the play order. At the end it starts over unless the repeat mode
     * is OFF; an AUTOMATIC advance (a track ended) stays on the track in ONE_TRACK mode.
     *
     * @return false when there is no track to move to
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // In ONE_TRACK mode an automatic advance keeps currentIndex and reports success, so the
        // same track plays again; a user advance still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Without a current track, positionOf gives -1, so the next position is 0 and the first
        // track of the order is chosen.
        int position = positionOf(currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        // At the end of the order, OFF returns false and keeps the last track current; the other
        // modes wrap around. For example, with order [2,0,1] and current track 1, the next track
        // is 2.
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = order[0];
        return true;
    }

    /**
     * Moves to the previous track of the play order; from the first one to the last unless the
     * repeat mode is OFF. Without a current track it moves to the first one.
     *
     * @return false when there is no track to move to
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex);
        // Position -1 (no current track) lands on order[0]; position 0 is the start of the order
        // and falls through to the wrap rule.
        if (position != 0) {
            currentIndex = order[position > 0 ? position - 1 : 0];
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        // With repeat on, the playlist wraps to the last track of the order.
        currentIndex = order[order.length - 1];
        return true;
    }

    private int positionOf(int index) {
        // A stale order is rebuilt first, which draws a new shuffle in SHUFFLE mode.
        if (order.length != items.size()) {
            makeOrder();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // Returns -1 when the index is not in the order, e.g. for currentIndex -1.
        return -1;
    }

    void makeOrder() {
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // Fisher–Yates: each position, from the end, swaps with a random position at or before
            // it, so every permutation is equally likely.
            Random random = new Random();
            for (int i = order.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            int position = -1;
            // Finds where the current track landed; the result stays -1 when there is no current
            // track.
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    position = i;
                }
            }
            // The current track is swapped to the front, so the shuffle goes on from it. For
            // example, order [2,0,1] with current track 1 becomes [1,0,2].
            if (position > 0) {
                order[position] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int parcelFlags) {
        out.writeString(id);
        out.writeString(activityClassName);
        out.writeString(folder);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artworkUri);
        out.writeInt(flags);
        // Enums travel by name and are read back with valueOf, which throws on a name it does not
        // know.
        out.writeString(loadMode.name());
        out.writeTypedList(items);
        out.writeInt(currentIndex);
        out.writeString(playerState.name());
        out.writeString(playlistMode.name());
        out.writeString(repeatMode.name());
        out.writeIntArray(order);
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            // Reads must follow the exact order of writeToParcel; a new field has to be added at
            // the same place in both methods.
            Playlist playlist = new Playlist();
            playlist.id = in.readString();
            playlist.activityClassName = in.readString();
            playlist.folder = in.readString();
            playlist.title = in.readString();
            playlist.description = in.readString();
            playlist.artworkUri = in.readString();
            playlist.flags = in.readInt();
            playlist.loadMode = LoadMode.valueOf(in.readString());
            // readTypedList fills the final items list in place, creating each entry with
            // AudioItem.CREATOR.
            in.readTypedList(playlist.items, AudioItem.CREATOR);
            playlist.currentIndex = in.readInt();
            playlist.playerState = PlaybackState.valueOf(in.readString());
            playlist.playlistMode = PlaylistMode.valueOf(in.readString());
            playlist.repeatMode = RepeatMode.valueOf(in.readString());
            playlist.order = in.createIntArray();
            return playlist;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
