/*
 * Turns a Playlist into a JSON document with a savedAt time and back, keeping it in a private app
 * file. The no-argument constructor makes a loader, which fills playlist, id and timestamp; the
 * playlist constructor makes a saver. Both move state from PENDING to RUNNING, then to FINISHED
 * unless another thread has set it to CANCELLED. Both check for cancellation between their slow
 * steps.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Loads a {@link Playlist} saved as JSON in the app's files, with the time it was saved, or saves
 * one. A load or save can be cancelled from another thread through {@link #state}.
 */
public class PlaylistSerializer {

    /**
     * Package-visible and volatile so another thread can set CANCELLED and the read loop and the
     * save check see it.
     */
    volatile CancelState state = CancelState.PENDING;
    /** The id of the playlist being saved, or of the one loaded. */
    String id;
    /** When the loaded (or saved) playlist was saved, in System.currentTimeMillis() time. */
    long timestamp;

    private Playlist playlist;
    /**
     * Set only when parsing or an enum name fails; a missing file throws instead.
     */
    private boolean failed;

    /** A serializer that loads a playlist. */
    public PlaylistSerializer() {
    }

    /** A serializer that saves this playlist. */
    public PlaylistSerializer(Playlist playlist) {
        this.playlist = playlist;
        this.id = playlist.getId();
    }

    public boolean isPending() {
        return state == CancelState.PENDING;
    }

    public boolean isRunning() {
        return state == CancelState.RUNNING;
    }

    public boolean isCancelled() {
        return state == CancelState.CANCELLED;
    }

    /** True when the file was read but held no playlist. */
    public boolean isFailed() {
        return failed;
    }

    /**
     * Reads the playlist saved in the app's file filename.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public void load(Context context, String filename) throws IOException {
        start();
        FileInputStream in = context.openFileInput(filename);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            // The whole file is buffered first because the JSON must be complete to parse; a
            // cancel stops reading after the current 8192-byte block.
            while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                text.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // A cancelled load returns with playlist still null and state CANCELLED, never parsing a
        // partial text.
        if (isCancelled()) {
            return;
        }
        try {
            // The layout is {"savedAt": millis, "playlist": {...}}, as save writes it.
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            timestamp = json.getLong("savedAt");
            playlist = fromJson(json.getJSONObject("playlist"));
            id = playlist.getId();
        } catch (JSONException e) {
            failed = true;
        } catch (IllegalArgumentException e) {
            failed = true;
        }
        // Also reached after a failed parse, so FINISHED together with isFailed() means the file
        // exists but is unusable.
        finish();
    }

    /** The playlist that {@link #load} read. */
    public Playlist getPlaylist(Context context) {
        // Null after a cancelled or failed load; for a saving serializer it is the playlist given.
        return playlist;
    }

    /**
     * Saves the playlist to the app's file filename, through a temporary file so that a failed or
     * cancelled save leaves the old file whole.
     */
    public void save(Context context, String filename) throws IOException {
        start();
        // The same time is written as savedAt and kept as timestamp, so both agree.
        long now = System.currentTimeMillis();
        String text;
        try {
            JSONObject json = new JSONObject();
            json.put("savedAt", now);
            json.put("playlist", toJson(playlist));
            text = json.toString();
        } catch (JSONException e) {
            // Callers see a JSON error as an IOException, like a file error.
            throw new IOException("Cannot write playlist " + id + ": " + e.getMessage());
        }
        File file = context.getFileStreamPath(filename);
        // The temporary file sits beside the target in the app's files directory, so the rename
        // stays within one directory.
        File temp = context.getFileStreamPath(filename + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(text.getBytes("UTF-8"));
            // Syncing before the rename means the replaced file is not left partly written if the
            // device stops afterwards.
            out.getFD().sync();
        } finally {
            out.close();
        }
        // Cancellation is checked after writing but before the old file is replaced; the temporary
        // file is removed and the old one kept.
        if (isCancelled()) {
            temp.delete();
            throw new InterruptedIOException("Saving " + filename + " was cancelled");
        }
        // On a failed rename the temporary file is deleted and the old file stays as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot replace " + file);
        }
        // timestamp changes only after a successful replace.
        timestamp = now;
        finish();
    }

    private synchronized void start() {
        if (state == CancelState.PENDING) {
            state = CancelState.RUNNING;
        }
    }

    private synchronized void finish() {
        if (state != CancelState.CANCELLED) {
            state = CancelState.FINISHED;
        }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", playlist.id);
        json.put("activityClassName", playlist.activityClassName);
        json.put("folder", playlist.folder);
        json.put("title", playlist.title);
        json.put("description", playlist.description);
        json.put("artworkUri", playlist.artworkUri);
        json.put("flags", playlist.flags);
        json.put("loadMode", playlist.loadMode.name());
        json.put("currentIndex", playlist.currentIndex);
        json.put("playerState", playlist.playerState.name());
        json.put("playlistMode", playlist.playlistMode.name());
        json.put("repeatMode", playlist.repeatMode.name());
        JSONArray order = new JSONArray();
        // The order array is saved element by element and read back the same way, so a shuffled
        // order survives a reload.
        for (int index : playlist.order) {
            order.put(index);
        }
        json.put("order", order);
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items) {
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("uri", item.getUri());
            jsonItem.put("title", item.getTitle());
            jsonItem.put("description", item.getDescription());
            jsonItem.put("artist", item.getArtist());
            jsonItem.put("album", item.getAlbum());
            jsonItem.put("year", item.getYear());
            jsonItem.put("trackType", item.getTrackType().name());
            items.put(jsonItem);
        }
        json.put("items", items);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // org.json's put drops keys whose value is null, so optString with a null fallback
        // restores those fields as null.
        playlist.id = json.optString("id", null);
        playlist.activityClassName = json.optString("activityClassName", null);
        playlist.folder = json.optString("folder", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.artworkUri = json.optString("artworkUri", null);
        playlist.flags = json.optInt("flags");
        // loadMode, playerState, the modes, items and order are required: a missing one throws
        // JSONException, which load reports as failed.
        playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            playlist.items.add(new AudioItem(item.getString("uri"), item.optString("title"),
                    item.optString("description"), item.optString("artist"),
                    item.optString("album"), item.optString("year"),
                    TrackType.valueOf(item.getString("trackType"))));
        }
        // A missing currentIndex becomes -1.
        playlist.currentIndex = json.optInt("currentIndex", -1);
        playlist.playerState = PlaybackState.valueOf(json.getString("playerState"));
        playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray order = json.getJSONArray("order");
        playlist.order = new int[order.length()];
        for (int i = 0; i < order.length(); i++) {
            playlist.order[i] = order.getInt(i);
        }
        return playlist;
    }
}
