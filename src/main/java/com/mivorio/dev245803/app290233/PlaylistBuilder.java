/*
 * Collects playlist metadata and tracks through chained setters, and build() copies them into a
 * new Playlist. addTracks walks four parallel arrays and sends each PLAYLIST entry to
 * readPlaylistFile. That method opens an asset or web file, parses its .m3u or .pls lines into
 * numbered entries, resolves each entry's URI and classifies it with typeOf. A volatile
 * CancelState goes PENDING to RUNNING in addTracks and to FINISHED in build, unless cancel() set
 * CANCELLED first. The read loops check it, so another thread can stop a long read.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Builds a {@link Playlist}. The screens build theirs from the station's resource arrays; the
 * playlist managers expand one on their worker thread, where {@link #addTracks} reads each
 * playlist file entry (.m3u or .pls, from the playlist's asset folder or from the web) and adds
 * its tracks instead. An expansion can be cancelled from another thread.
 */
public class PlaylistBuilder {

    private static final String TAG = "PlaylistBuilder";
    /**
     * Endings that mark a web entry with no length as a downloadable file rather than a live
     * stream; they are matched against the lower-cased path with query and fragment removed.
     */
    private static final String[] AUDIO_FILE_EXTENSIONS = {
            ".mp3", ".ogg", ".oga", ".wav", ".m4a", ".aac", ".flac"
    };

    private final Context context;
    private final String id;
    private String owner;
    private String folder;
    private String title;
    private String description;
    private String artworkUri;
    private int flags;
    /**
     * -1 until setCurrentTrackIndex is called; build passes it to Playlist.setCurrentIndex.
     */
    private int currentIndex = -1;
    private LoadMode loadMode = LoadMode.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Volatile so a cancel() from another thread is seen by the read loops without locking.
     */
    private volatile CancelState state = CancelState.PENDING;

    public PlaylistBuilder(Context context) {
        this(context, null, null);
    }

    /**
     * Builds another copy of the playlist with this id and owner; the id is the playlist's asset
     * folder.
     */
    public PlaylistBuilder(Context context, String id, String activityClassName) {
        this.context = context;
        this.id = id;
        this.owner = activityClassName;
        // The folder starts as the id, so playlist files are looked up under the id unless
        // setFolder replaces it.
        this.folder = id;
    }

    /** The id the playlist gets: the given one, else its folder, else its owner's class name. */
    public String getId() {
        if (id != null) {
            return id;
        }
        // For example, new PlaylistBuilder(ctx) with setFolder("jazz") gives "jazz"; with neither
        // id nor folder it gives the owner's class name.
        return folder != null ? folder : owner;
    }

    public PlaylistBuilder setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    public PlaylistBuilder setOwner(String activityClassName) {
        this.owner = activityClassName;
        return this;
    }

    public PlaylistBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public PlaylistBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistBuilder setArtworkUri(String artworkUri) {
        this.artworkUri = artworkUri;
        return this;
    }

    public PlaylistBuilder setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public PlaylistBuilder setCurrentTrackIndex(int index) {
        this.currentIndex = index;
        return this;
    }

    public PlaylistBuilder setLoadMode(LoadMode loadMode) {
        this.loadMode = loadMode;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /** Adds the tracks of the four parallel string-array resources (see {@link #addTracks}). */
    public PlaylistBuilder setTracks(Context context, int filesArrayId, int titlesArrayId,
            int descriptionsArrayId, int typesArrayId) {
        Resources res = context.getResources();
        // The arrays are indexed together, so titles, descriptions and types need at least as many
        // entries as files, or addTracks throws ArrayIndexOutOfBoundsException.
        return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
    }

    /**
     * Adds a track for each entry of the four parallel arrays. A PLAYLIST entry is read (which
     * may take a while) and its tracks are added in its place; one that cannot be read adds none.
     */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        // Only PENDING advances to RUNNING, so a builder already cancelled stays cancelled and the
        // loop below adds nothing.
        start();
        // Cancellation is checked before each entry, so a cancel takes effect after the current
        // entry or its file read.
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            TrackType type = TrackType.fromString(types[i]);
            if (type == TrackType.PLAYLIST) {
                try {
                    readPlaylistFile(files[i], titles[i], descriptions[i]);
                } catch (IOException e) {
                    // A failed read is logged and skipped, so one bad playlist file does not drop
                    // the remaining entries.
                    Log.w(TAG, "Cannot read playlist " + files[i] + ": " + e);
                }
            } else {
                // Artist, album and year stay empty for array entries; only tracks from a playlist
                // file can get an artist.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], "", "", "", type));
            }
        }
        return this;
    }

    /** The playlist; never null (a cancelled build gives the tracks added so far). */
    public Playlist build() {
        Playlist playlist = new Playlist();
        playlist.id = getId();
        playlist.activityClassName = owner;
        playlist.folder = folder;
        playlist.title = title;
        playlist.description = description;
        playlist.artworkUri = artworkUri;
        playlist.flags = flags;
        // A null load mode set by the caller falls back to AUTOMATIC.
        playlist.loadMode = loadMode != null ? loadMode : LoadMode.AUTOMATIC;
        playlist.items.addAll(items);
        playlist.setCurrentIndex(currentIndex);
        playlist.setRepeatMode(repeatMode);
        playlist.setPlaylistMode(playlistMode);
        // FINISHED only if not cancelled, so isCancelled still reports a cancel after build
        // returns the partial list.
        finish();
        return playlist;
    }

    public void cancel() {
        state = CancelState.CANCELLED;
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

    private synchronized void start() {
        // A cancel() made before the first addTracks is kept rather than overwritten with RUNNING.
        if (state == CancelState.PENDING) {
            state = CancelState.RUNNING;
        }
    }

    private synchronized void finish() {
        // A cancel is never overwritten, so callers can tell a partial build from a complete one.
        if (state != CancelState.CANCELLED) {
            state = CancelState.FINISHED;
        }
    }

    /**
     * Adds the tracks of an .m3u (with #EXTINF lines) or .pls playlist file. Its entries are web
     * URLs or file names relative to the playlist file. A length of -1 marks a live stream; an
     * entry without a length is a file when its name ends like an audio file. An #EXTINF or
     * TitleN title "Artist - Title" gives the artist too; without one the entry gets the title
     * of the playlist file's own entry.
     */
    private void readPlaylistFile(String uri, String title, String description) throws IOException {
        // Web URLs are fetched through HttpDownloadUtils; any other name is opened from the
        // assets, under the folder when one is set.
        boolean remote = isWebUrl(uri);
        InputStream in;
        if (remote) {
            in = HttpDownloadUtils.openConnection(uri, null, null, 15000, 30000).getInputStream();
        } else {
            in = context.getAssets().open(folder != null ? folder + "/" + uri : uri);
        }
        // entry number -> {file, title, length}
        TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
        // Read as UTF-8 line by line; the loop stops early when cancelled, keeping the entries
        // already parsed.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String extInf = null;
            String line;
            while ((line = reader.readLine()) != null && !isCancelled()) {
                // Trimmed so indented or padded lines still match the prefixes below.
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // The #EXTINF text is held until the next entry line, which consumes it.
                    extInf = line.substring(8);
                } else if (line.length() == 0 || line.startsWith("#") || line.startsWith("[")) {
                    // Blank lines, other comment lines and .pls section headers such as [playlist]
                    // are skipped.
                    continue;
                } else if (line.matches("(?i)(File|Title|Length)\\d+=.*")) {
                    int equals = line.indexOf('=');
                    String key = line.substring(0, equals).toLowerCase(Locale.US);
                    // Removing the non-digits leaves the entry number: "title12" gives 12.
                    int number = Integer.parseInt(key.replaceAll("\\D", ""));
                    String[] entry = entries.get(number);
                    if (entry == null) {
                        entry = new String[3];
                        entries.put(number, entry);
                    }
                    entry[key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : 2] =
                            line.substring(equals + 1).trim();
                } else if (!line.matches("[A-Za-z]+=.*")) {
                    // Any other line that is not key=value is an m3u entry. After
                    // "#EXTINF:-1,Artist - Song", the length is "-1" and the title is "Artist -
                    // Song".
                    int comma = extInf != null ? extInf.indexOf(',') : -1;
                    // Numbered after the entries so far, so m3u entries keep their file order in
                    // the TreeMap.
                    entries.put(entries.size() + 1, new String[] {
                            line,
                            comma >= 0 ? extInf.substring(comma + 1).trim() : null,
                            comma >= 0 ? extInf.substring(0, comma).trim() : null
                    });
                    // Cleared so an #EXTINF line applies only to the entry right after it.
                    extInf = null;
                }
            }
        } finally {
            reader.close();
        }
        // TreeMap values come in ascending entry number, so File10 follows File9 rather than
        // File1.
        for (String[] entry : entries.values()) {
            // An entry with only a Title or Length line has no file and adds no track.
            if (entry[0] == null || entry[0].length() == 0) {
                continue;
            }
            String file = resolve(uri, entry[0]);
            String artist = "";
            // With no title of its own, the entry takes the title given for the playlist file's
            // entry.
            String trackTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : title;
            int dash = entry[1] != null ? entry[1].indexOf(" - ") : -1;
            // There must be text before " - ": "Band - Song" gives artist "Band" and title "Song".
            if (dash > 0) {
                artist = entry[1].substring(0, dash).trim();
                trackTitle = entry[1].substring(dash + 3).trim();
            }
            // Every track from one playlist file shares that entry's description.
            items.add(new AudioItem(file, trackTitle, description, artist, "", "",
                    typeOf(file, entry[2])));
        }
    }

    private static boolean isWebUrl(String uri) {
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** An entry's URI: a web URL as it is, a relative name against the playlist file's URI. */
    private static String resolve(String playlistUri, String entry) throws IOException {
        // Any entry with a scheme is kept as it is.
        if (entry.contains("://")) {
            return entry;
        }
        if (isWebUrl(playlistUri)) {
            return new URL(new URL(playlistUri), entry).toString();
        }
        int slash = playlistUri.lastIndexOf('/');
        // For assets, "radio/list.m3u" with "a.mp3" gives "radio/a.mp3"; a playlist name without a
        // slash leaves the entry as it is.
        return slash >= 0 ? playlistUri.substring(0, slash + 1) + entry : entry;
    }

    private static TrackType typeOf(String file, String length) {
        // Every non-web entry is an asset, whatever length it declares.
        if (!isWebUrl(file)) {
            return TrackType.ASSET;
        }
        if (length != null && length.matches("-?\\d+")) {
            // Length1=-1 gives a live stream and Length1=245 a remote file.
            return Long.parseLong(length) < 0 ? TrackType.LIVE_STREAM : TrackType.REMOTE_FILE;
        }
        // Query and fragment are cut, so ".../a.mp3?x=1" still ends in ".mp3".
        String path = file.toLowerCase(Locale.US).replaceAll("[?#].*$", "");
        for (String extension : AUDIO_FILE_EXTENSIONS) {
            if (path.endsWith(extension)) {
                return TrackType.REMOTE_FILE;
            }
        }
        // A web URL with neither a length nor an audio ending is taken for a live stream.
        return TrackType.LIVE_STREAM;
    }
}
