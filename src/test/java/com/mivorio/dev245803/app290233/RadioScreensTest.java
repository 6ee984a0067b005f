/*
 * Checks the two launcher screens at rows 0 and 1 against one AudioService bound before each test.
 * Setup binds AudioService only for an intent with the START action and maps every asset file
 * descriptor to one data source that has playable media info. The open helper taps the launcher
 * row and builds the requested class with the intent sent. The deliver helper drops queued service
 * starts until one with the wanted action appears and hands it to the service. Tests check list
 * contents, control state after each delivered command, mode boxes and stored preferences, track
 * info for a live stream and an asset, share and About.
 */
package com.mivorio.dev245803.app290233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio40260 and Radio40261 as the launcher opens them (rows 0 and 1), with the About dialog. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreensTest {
    /**
     * Package prefix used to build action names and the preferences file name.
     */
    private static final String P = "com.mivorio.dev245803.app290233.";
    private Application app;
    private AudioService service;
    /**
     * Only the live-stream test sets this, so the After method checks it for null.
     */
    private HttpServer server;

    @Before
    public void bindServices() {
        app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent(app, AudioCacheService.class)));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The binding is keyed by this whole intent, START action plus component, so only a
        // bindService intent that matches it gets this binder.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), service.onBind(start));
        // Every asset descriptor counts as one data source for the player and the tag reader.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Registered once for the shared asset key: 60000 ms long with no preparation delay, so
        // every asset track can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(60000, 0));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Taps the launcher's row and starts the screen with the intent the launcher sent. */
    private <T extends Activity> T open(int row, Class<T> screen) {
        // A fresh dashboard per call, so an earlier open leaves no pending launch behind.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.getListView().performItemClick(null, row, row);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // The caller names the class, so a row that launched some other screen would still be
        // built as the requested one.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Only the main looper is idled; service starts the screen queued stay queued for deliver.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RoboMenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void eachScreenListsItsStationUnderItsDashboardTitle() {
        // The dashboard titles are indexed by row, and screens[s] is opened at row s.
        String[] titles = app.getResources().getStringArray(R.array.activity_titles);
        Activity[] screens = {open(0, Radio40260.class), open(1, Radio40261.class)};
        int[] stationTitles = {R.array.Radio40260_track_titles, R.array.Radio40261_track_titles};
        for (int s = 0; s < screens.length; s++) {
            assertEquals(titles[s], screens[s].getTitle().toString());
            String[] tracks = app.getResources().getStringArray(stationTitles[s]);
            ListAdapter adapter = ((ListActivity) screens[s]).getListAdapter();
            assertEquals(tracks.length, adapter.getCount());
            for (int i = 0; i < tracks.length; i++) {
                assertEquals(tracks[i], ((AudioItem) adapter.getItem(i)).getTitle());
            }
        }
    }

    /** Hands the next intent the screen started for AudioService to the service, as Android would. */
    private void deliver(String action) {
        Intent intent;
        do {
            // Intents with other actions are consumed and dropped; if no match remains the queue
            // yields null and getAction throws NullPointerException.
            intent = shadowOf(app).getNextStartedService();
        } while (!(P + "audio.action." + action).equals(intent.getAction()));
        // Flags 0 and start id 1 are fixed; the idle that follows lets the service's broadcast
        // update the controls.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertControls(Activity radio, String title, boolean playing) {
        assertEquals(title, ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
        // GONE, not INVISIBLE, is expected for the hidden button, and the two buttons must always
        // be opposite.
        assertEquals(playing ? View.GONE : View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, radio.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void rowTapAndButtonsDriveAudioServiceAndTheControlsFollowItsBroadcasts() {
        Radio40261 radio = open(1, Radio40261.class);
        // A row tap starts PLAY; next, prev, pause and stop below start SKIP, REWIND, PAUSE and
        // STOP.
        radio.getListView().performItemClick(null, 0, 0);
        deliver("PLAY");
        assertControls(radio, "Morning Chime", true);
        radio.findViewById(R.id.next).performClick();
        deliver("SKIP");
        assertControls(radio, "Harbour Bell", true);
        radio.findViewById(R.id.prev).performClick();
        deliver("REWIND");
        assertControls(radio, "Morning Chime", true);
        radio.findViewById(R.id.pause).performClick();
        deliver("PAUSE");
        assertControls(radio, "Morning Chime", false);
        radio.findViewById(R.id.stop).performClick();
        deliver("STOP");
        // Stop clears the title and resets elapsed time.
        assertControls(radio, "", false);
        assertEquals("0:00", ((TextView) radio.findViewById(R.id.time_current)).getText().toString());

        // While the service holds the other screen's list, next only moves the live screen's own
        // selection (from none to the first, then the second station); play then hands its list over.
        Radio40260 live = open(0, Radio40260.class);
        // The second station's URL gets media info so the shadow player accepts it once play is
        // delivered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio40260.mivorio.example:8000/jazz"),
                new MediaInfo(-1, 0));
        live.findViewById(R.id.next).performClick();
        live.findViewById(R.id.next).performClick();
        // Read from the screen's own playlist, not the service's, because nothing has been sent to
        // the service yet.
        assertEquals(1, live.playlist.getCurrentIndex());
        live.findViewById(R.id.play).performClick();
        deliver("PLAY");
        assertControls(live, "Mivorio Jazz", true);
        // Now the box screen's next moves its own selection.
        radio.findViewById(R.id.next).performClick();
        assertEquals("Harbour Bell", radio.playlist.getCurrentItem().getTitle());
    }

    @Test
    public void shuffleAndRepeatBoxesAndMenuItemsSetAndStoreTheModes() {
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        // Each step pairs the expected toast with the expected enum name; the cycles assume a
        // start at SEQUENTIAL and OFF.
        String[][] shuffleSteps = {{"Shuffle is on.", "SHUFFLE"}, {"Shuffle is off.", "SEQUENTIAL"}};
        String[][] repeatSteps = {{"Repeating current song.", "ONE_TRACK"}, {"Repeating all songs.", "ALL_TRACKS"},
                {"Repeat is off.", "OFF"}};
        // Each cycle ends back at SEQUENTIAL and OFF, so the second screen starts from the same
        // modes whether or not it reads the stored ones.
        for (Activity screen : new Activity[] {open(1, Radio40261.class), open(0, Radio40260.class)}) {
            // The playlist field is reached through the concrete class because the two screens
            // share no declared type here.
            Playlist playlist = screen instanceof Radio40261 ? ((Radio40261) screen).playlist : ((Radio40260) screen).playlist;
            for (String[] step : shuffleSteps) {
                screen.findViewById(R.id.indicator_shuffle_box).performClick();
                assertEquals(step[0], ShadowToast.getTextOfLatestToast());
                assertEquals(PlaylistMode.valueOf(step[1]), playlist.getPlaylistMode());
            }
            for (String[] step : repeatSteps) {
                screen.findViewById(R.id.indicator_repeat_box).performClick();
                assertEquals(step[0], ShadowToast.getTextOfLatestToast());
                assertEquals(RepeatMode.valueOf(step[1]), playlist.getRepeatMode());
                // The repeat mode is expected in preferences after every click, while shuffle is
                // checked only on the playlist.
                assertEquals(step[1], prefs.getString("REPEAT_MODE", null));
            }
        }
        Radio40260 live = open(0, Radio40260.class);
        shadowOf(live).clickMenuItem(R.id.shuffle_mode_off);
        // clickMenuItem returns whether the screen handled the item.
        assertTrue(shadowOf(live).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(PlaylistMode.SEQUENTIAL, live.playlist.getPlaylistMode());
        // The shuffle menu item must also write PLAYLIST_MODE, even though the mode was already
        // sequential.
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastStats() throws Exception {
        // Port 0 picks a free port, read back when the item's URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Per the assertions the fields give 12 current, 35 peak, 100 maximum, 9 unique
            // listeners and bitrate 128, and the trailing text is appended to the title after a
            // blank line.
            byte[] page = "<html><body>12,1,35,100,9,128,Harbour Band - Tide</body></html>".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        Radio40260 radio = open(0, Radio40260.class);
        // Position 0 becomes a LIVE_STREAM on the local server, so the track-info lookup fetches
        // that server's stats page.
        radio.playlist.items.set(0, new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/main",
                "Test Live", "On the test server", "", "", "", TrackType.LIVE_STREAM));
        radio.onContextItemSelected(contextItem(6, 0));
        Dialog dialog = awaitTrackInfoDialog();
        assertEquals("Test Live\n\nHarbour Band - Tide", text(dialog, R.id.title_text));
        assertEquals("Status: online\nCurrent Listeners: 12 (9 unique)\nPeak Listeners: 35\nMax Listeners: 100\n"
                + "Bitrate: 128", text(dialog, R.id.shoutcast_text));
        // This file checks headings' visibility; for a live stream the artist heading is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        Radio40261 radio = open(1, Radio40261.class);
        // Keyed on the same data source the asset transform produces, so the tag reader finds
        // these values.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Bells");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        radio.onContextItemSelected(contextItem(6, 0));
        Dialog dialog = awaitTrackInfoDialog();
        assertEquals("Morning Chime", text(dialog, R.id.title_text));
        assertEquals("Mivorio Bells", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void trackInfoWithoutAnItemToLookUpToasts() {
        Radio40260 radio = open(0, Radio40260.class);
        // No item has been selected, so there is nothing to look up and a toast is expected.
        radio.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info for that item.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToText() {
        Radio40260 live = open(0, Radio40260.class);
        // Position 1 is the second station, and this screen's share text ends with its stream URL;
        // the other screen's share text at position 2 has the title only.
        live.onContextItemSelected(contextItem(4, 1));
        Intent sent = shadowOf(live).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Mivorio Jazz http://radio40260.mivorio.example:8000/jazz",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        Radio40261 box = open(1, Radio40261.class);
        box.onContextItemSelected(contextItem(4, 2));
        assertEquals("Listening to Night Tone", shadowOf(box).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutItemShowsTheAboutDialogWithTheVersion() {
        for (Activity screen : new Activity[] {open(0, Radio40260.class), open(1, Radio40261.class)}) {
            assertTrue(shadowOf(screen).clickMenuItem(R.id.about));
            Dialog about = ShadowDialog.getLatestDialog();
            assertTrue(about.isShowing());
            assertEquals("Version 1.0", text(about, R.id.app_version));
        }
    }

    /** Runs the lookup's background work and its callback until the track info dialog shows. */
    private static Dialog awaitTrackInfoDialog() throws InterruptedException {
        // Polls up to 200 times at 20 ms, about four seconds; unlike the helper in the other
        // screen test it also requires isShowing and fails with an AssertionError instead of a
        // NullPointerException.
        for (int wait = 0; wait < 200; wait++) {
            // Idling first applies a result already posted before the dialog is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }
}
