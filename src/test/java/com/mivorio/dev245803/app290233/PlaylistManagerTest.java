/*
 * Robolectric tests push intents straight into the playlist manager services' onHandleIntent, then
 * read back the broadcasts recorded on the application and the status each manager stores. Action
 * names and extra keys are built from fixed prefixes, so a test reaches a manager only while those
 * strings match what the manager expects. The EXPAND, SAVE and LOAD tests pass data through one
 * saved file named by FILENAME, and two playlists are compared field by field through contents().
 * The last test checks that a playlist and an item come back equal after a Parcel round trip.
 */
package com.mivorio.dev245803.app290233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist manager's jobs, started with the intents Radio40262 sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts add "action." or "broadcast." to this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.";
    /**
     * Extra keys use this separate prefix, which does not carry the station part.
     */
    private static final String EXTRA = "com.mivorio.dev245803.app290233.PlaylistManager.extra.";
    /**
     * A file in the app's private files; EXPAND with save writes it and LOAD reads it.
     */
    private static final String FILENAME = "Radio40262_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs one intent through a new manager and returns the last broadcast it sent. */
    private Intent run(Intent intent) {
        // A new service is built for every intent, so only the saved file and the stored status
        // carry over from one run to the next.
        Radio40262_PlaylistManager manager = Robolectric.buildService(Radio40262_PlaylistManager.class).create().get();
        manager.onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The list holds every broadcast sent in the test so far, so this returns the final one
        // even when a run sends several; it throws IndexOutOfBoundsException if nothing has been
        // sent.
        return sent.get(sent.size() - 1);
    }

    /** The last broadcast sent with this action. */
    private Intent sent(String broadcast) {
        // Scans all broadcasts and keeps overwriting the match, so the latest one wins; returns
        // null when none has that action.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * maxAge is in milliseconds; the stale test shows that 10 rejects an older file and 0 accepts
     * a file of any age.
     */
    private Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND as Radio40262.expandPlaylist sends it. */
    private Intent expand() {
        // The compact playlist holds only its folder, modes and owner; the manager fills in the
        // tracks from the four resource arrays sent with it.
        Playlist compact = new PlaylistBuilder(app)
                .setFolder("Radio40262/radio_playlist_290233_245803_40262")
                .setLoadMode(LoadMode.AUTOMATIC)
                .setPlaylistMode(PlaylistMode.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF)
                .setOwner("com.mivorio.dev245803.app290233.Radio40262")
                .build();
        // SAVE_AFTER_EXPANDING makes one run send PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "PLAYLIST", compact)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio40262_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio40262_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio40262_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio40262_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Everything a playlist holds, to compare two copies. */
    static String contents(Playlist p) {
        // Joins every field with "|" and puts each item on its own line, so equal strings mean
        // these fields all match; order is printed by Arrays.toString, for example "[0, 1, 2]".
        StringBuilder text = new StringBuilder(p.id + "|" + p.activityClassName + "|" + p.folder + "|"
                + p.title + "|" + p.description + "|" + p.artworkUri + "|" + p.flags + "|" + p.loadMode
                + "|" + p.currentIndex + "|" + p.playerState + "|" + p.playlistMode + "|" + p.repeatMode
                + "|" + Arrays.toString(p.order));
        for (AudioItem item : p.items) {
            text.append("\n").append(item.getUri()).append("|").append(item.getTitle()).append("|")
                    .append(item.getDescription()).append("|").append(item.getArtist()).append("|")
                    .append(item.getAlbum()).append("|").append(item.getYear()).append("|")
                    .append(item.getTrackType());
        }
        return text.toString();
    }

    @Test
    public void loadWithoutSavedFileIsNotFound() {
        // With no file written, the test expects a PLAYLIST_NOT_LOADED broadcast with status
        // NOT_FOUND, and the same status stored.
        Intent result = run(load(86400000L));

        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio40262_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandReadsTheAssetPlaylistAndSavesIt() {
        // run returns the save broadcast because it comes last, while sent() still finds the
        // expanded broadcast that came before it.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(expand()).getAction());

        Playlist playlist = sent("PLAYLIST_EXPANDED").getParcelableExtra(EXTRA + "PLAYLIST");
        assertEquals("Radio40262/radio_playlist_290233_245803_40262", playlist.getId());
        // The playlist id is expected to equal its folder.
        assertEquals(playlist.getFolder(), playlist.getId());
        // station.m3u gives two asset files and a live stream; the stream entry of the arrays follows
        assertEquals(4, playlist.size());
        assertEquals("station_ident.wav", playlist.getItem(0).getUri());
        assertEquals("Station Ident", playlist.getItem(0).getTitle());
        assertEquals("Mivorio Radio", playlist.getItem(0).getArtist());
        assertTrue(playlist.getItem(1).isAsset());
        assertTrue(playlist.getItem(2).getTrackType().isLiveStream());
        assertEquals("Mivorio Coast", playlist.getItem(3).getTitle());
        assertEquals(PlaylistStatus.SAVED, Radio40262_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILENAME).exists());
    }

    @Test
    public void savedPlaylistLoadsEqual() {
        run(expand());
        Playlist expanded = sent("PLAYLIST_EXPANDED").getParcelableExtra(EXTRA + "PLAYLIST");
        // Index and playback state are changed before the save, so the save and load round trip
        // must keep them as well.
        expanded.setCurrentIndex(2);
        expanded.setPlaybackState(PlaybackState.Paused);
        Intent save = new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "PLAYLIST", expanded)
                .putExtra(EXTRA + "FILENAME", FILENAME);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(save).getAction());

        Intent loaded = run(load(86400000L));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        // A file saved moments ago is well inside one day, so its status is FRESH.
        assertEquals(PlaylistStatus.FRESH, Radio40262_PlaylistManager.readStatus(app));
        Playlist playlist = loaded.getParcelableExtra(EXTRA + "PLAYLIST");
        assertEquals(contents(expanded), contents(playlist));
        assertTrue(playlist.isSamePlaylist(expanded));
    }

    @Test
    public void olderFileIsStaleUnlessAnyAgeIsAccepted() throws Exception {
        run(expand());
        // The 30 ms wait makes the file older than the 10 ms limit used just below.
        Thread.sleep(30);

        Intent stale = run(load(10));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", run(load(0)).getAction());
    }

    @Test
    public void fileWithoutAPlaylistIsAnErrorLoadingForEveryManager() throws Exception {
        // Mode 0 is MODE_PRIVATE; the text is not a playlist, so every load below must fail to
        // read it.
        FileOutputStream out = app.openFileOutput(FILENAME, 0);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Intent[] loads = new Intent[4];
        for (int i = 0; i < 4; i++) {
            // Each manager has its own action prefix, made by swapping the station number, while
            // the extra prefix stays shared.
            loads[i] = new Intent(PREFIX.replace("40262", "4026" + i) + "action.LOAD").putExtra(EXTRA + "FILENAME", FILENAME);
        }
        Robolectric.buildService(Radio40260_PlaylistManager.class).create().get().onHandleIntent(loads[0]);
        Robolectric.buildService(Radio40261_PlaylistManager.class).create().get().onHandleIntent(loads[1]);
        Robolectric.buildService(Radio40262_PlaylistManager.class).create().get().onHandleIntent(loads[2]);
        Robolectric.buildService(Radio40263_PlaylistManager.class).create().get().onHandleIntent(loads[3]);

        // Each manager exposes its stored status under a different method name, but all four must
        // report ERROR_LOADING.
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio40260_PlaylistManager.loadStatus(app));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio40261_PlaylistManager.getStatus(app));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio40262_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio40263_PlaylistManager.getStatus(app));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one not-loaded broadcast per manager, so none of them sent anything else.
        assertEquals(4, sent.size());
        for (Intent notLoaded : sent) {
            assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandAfterACancelReportsTheCancelOnly() {
        Radio40262_PlaylistManager manager = Robolectric.buildService(Radio40262_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand, not onHandleIntent, before EXPAND is handled; the
        // test then expects a single broadcast, the cancel, and no expand or save.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand());

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio40262_PlaylistManager.readStatus(app));
    }

    @Test
    public void playlistAndItemSurviveAParcel() {
        Playlist playlist = new PlaylistBuilder(app)
                .setFolder("Radio40261/radio_playlist_290233_245803_40261")
                .setTracks(app, R.array.Radio40261_track_files, R.array.Radio40261_track_titles,
                        R.array.Radio40261_track_descriptions, R.array.Radio40261_track_types)
                .setPlaylistMode(PlaylistMode.SHUFFLE)
                .setRepeatMode(RepeatMode.ALL_TRACKS)
                .setOwner("com.mivorio.dev245803.app290233.Radio40261")
                .build();
        playlist.setCurrentIndex(1);

        Parcel parcel = Parcel.obtain();
        playlist.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start so that createFromParcel reads what was just written.
        parcel.setDataPosition(0);
        Playlist copy = Playlist.CREATOR.createFromParcel(parcel);

        assertEquals(contents(playlist), contents(copy));
        assertEquals(PlaylistMode.SHUFFLE, copy.getPlaylistMode());
        // The current index 1 must survive the copy and still name Harbour Bell.
        assertEquals("Harbour Bell", copy.getCurrentItem().getTitle());

        AudioItem item = playlist.getItem(2);
        parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem itemCopy = AudioItem.CREATOR.createFromParcel(parcel);
        // The copied item must match by isSameItem and keep its asset flag.
        assertTrue(AudioItem.isSameItem(item, itemCopy));
        assertTrue(itemCopy.isAsset());
    }
}
