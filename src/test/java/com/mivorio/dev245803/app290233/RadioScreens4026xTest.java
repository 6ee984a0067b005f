/*
 * Exercises the two launcher-opened playlist screens at rows 2 and 3, each built from the intent
 * the launcher really sends. The start helper binds a fresh AudioCacheService and AudioService by
 * component, taps the launcher row and builds whichever activity class that intent names. The test
 * framework does not run started services, so runServices drains the queued start intents.
 * Playlist-manager intents go to a new manager, player intents go to the shared AudioService, and
 * the main looper idles after each so broadcasts reach the screen. The service field is replaced
 * on every start, so assertions on it always concern the most recently opened screen.
 */
package com.mivorio.dev245803.app290233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio40262 (an expandable playlist) and Radio40263 (a fixed one), started as the launcher starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreens4026xTest {
    /**
     * Shared for the whole test; service bindings and the started-intent queues on its shadow
     * accumulate across repeated start calls.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until start runs, so runServices must not be called before the first start.
     */
    private AudioService service;

    /** Taps the launcher's row and starts the screen with the intent it sends; the screen binds AudioService. */
    private SherlockListActivity start(int row) throws Exception {
        // Each service binding is registered before the screen exists, so a bindService call made
        // during the screen's setup is answered at once with the given binder.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent(app, AudioCacheService.class)));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
        // Built through setup so the launcher's list is populated before the row is clicked.
        DashboardActivity launcher = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Passing the row as both position and id; the tests cast row 2 to Radio40262 and row 3 to
        // Radio40263.
        launcher.getListView().performItemClick(null, row, row);
        // Pops the launched intent; if the click started nothing this is null and the next line
        // throws NullPointerException.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The class comes from the intent rather than being named here, and asSubclass throws
        // ClassCastException at once if it is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The launcher's intent is passed so its extras reach the screen's onCreate; the cast
        // assumes both screens are SherlockListActivity subclasses.
        SherlockListActivity activity = (SherlockListActivity) Robolectric.buildActivity(screen, intent).setup().get();
        // Drains the services the screen started during setup, so the loaded playlist is broadcast
        // back before callers read the adapter.
        runServices();
        return activity;
    }

    /** Hands every intent the screen started to its service, as the system would. */
    private void runServices() {
        Intent intent;
        // Idling first runs work posted during setup, which may be what queues the service starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is re-read every pass, so a start queued while an earlier intent is handled is
        // still delivered, and a whole chain finishes in one call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Matched by class-name suffix; every manager intent gets a new manager instance, so
            // nothing in memory carries from one intent to the next.
            if (name.endsWith("Radio40262_PlaylistManager")) {
                Robolectric.buildService(Radio40262_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else if (name.endsWith("Radio40263_PlaylistManager")) {
                Robolectric.buildService(Radio40263_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else if (name.endsWith(".AudioService")) {
                // Player intents go to the one instance the screen is bound to, so
                // service.getState() reflects them; intents for any other component are dropped.
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each delivery lets the handler's broadcasts reach their receivers
            // before the next queued intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds a context-menu item whose item id is the row position and whose group picks the
     * action; group 6 opens track info and group 4 shares.
     */
    private static RoboMenuItem contextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private static String text(Activity activity, int id) {
        // Throws NullPointerException when the id is absent and ClassCastException when the view
        // is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts, so both INVISIBLE and GONE read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for the track-info loader; the text of a section of the track-info dialog, null when it is hidden. */
    private static String trackInfo(int id) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The lookup finishes off the main thread, so this polls up to 250 times at 20 ms, about
        // five seconds, until the latest dialog has a title_text view; on timeout the dialog may
        // still be null and the lookup below throws.
        for (int wait = 0; wait < 250 && (dialog == null || dialog.findViewById(R.id.title_text) == null); wait++) {
            Thread.sleep(20);
            // Each pass idles the main looper so a result posted back by the lookup is applied
            // before the dialog is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        View view = dialog.findViewById(id);
        // A hidden section returns null, which lets tests assertNull the sections that do not
        // apply to a live stream or an asset.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void listShowsTheStationsTracks() throws Exception {
        // Before anything plays, the play button must be visible and pause hidden.
        Radio40262 harbour = (Radio40262) start(2);
        assertEquals("Harbour Radio", harbour.getTitle().toString());
        assertEquals(4, harbour.getListAdapter().getCount());
        assertEquals("Station Ident", ((AudioItem) harbour.getListAdapter().getItem(0)).getTitle());
        assertEquals("Mivorio Coast", ((AudioItem) harbour.getListAdapter().getItem(3)).getTitle());
        assertEquals(true, shown(harbour, R.id.play) && !shown(harbour, R.id.pause));
        // A second start in the same test rebinds both services and replaces the service field.
        Radio40263 podcasts = (Radio40263) start(3);
        assertEquals("Podcasts", podcasts.getTitle().toString());
        assertEquals(3, podcasts.getListAdapter().getCount());
        assertEquals("Episode 1: Harbour Stories", ((AudioItem) podcasts.getListAdapter().getItem(0)).getTitle());
    }

    @Test
    public void expandedPlaylistComesBackFromItsFileOnTheNextStart() throws Exception {
        // The first start expands the playlist; the assertions that follow expect the second start
        // to load it back and broadcast it.
        start(2);
        // Clearing here makes get(0) below the first broadcast of the second start, not a leftover
        // from the first.
        shadowOf(app).clearBroadcastIntents();
        Radio40262 again = (Radio40262) start(2);
        assertEquals(4, again.getListAdapter().getCount());
        assertEquals("com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.PLAYLIST_LOADED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void playbackControlsFollowTheServiceBroadcasts() throws Exception {
        // The same sequence runs for both screens; each pass calls start, which binds a fresh
        // AudioService.
        for (int row = 2; row <= 3; row++) {
            SherlockListActivity activity = start(row);
            ListView list = activity.getListView();
            // Row 2 taps position 3 and row 3 position 1; titles[0] is the title at that position
            // and titles[1] the one prev should land on.
            int track = row == 2 ? 3 : 1;
            String[] titles = row == 2 ? new String[] {"Mivorio Coast", "Mivorio Radio - Harbour Live"}
                : new String[] {"Episode 2: Coastal Walks", "Episode 1: Harbour Stories"};
            for (int i = 0; i < list.getCount(); i++) {
                String uri = ((AudioItem) list.getItemAtPosition(i)).getUri();
                // The shadow player accepts only data sources that have registered media info,
                // here 60000 ms long with no preparation delay, so every item is registered before
                // any is played.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(60000, 0));
            }
            // The tap only queues a start intent; runServices delivers it so the service plays and
            // its broadcast updates the controls.
            list.performItemClick(null, track, track);
            runServices();
            assertEquals(titles[0], text(activity, R.id.track_title));
            assertEquals(PlaybackState.Playing, service.getState());
            assertEquals(true, shown(activity, R.id.pause) && !shown(activity, R.id.play));
            activity.findViewById(R.id.pause).performClick();
            runServices();
            assertEquals(true, shown(activity, R.id.play) && !shown(activity, R.id.pause));
            // Prev is judged only by the title it leaves showing.
            activity.findViewById(R.id.prev).performClick();
            runServices();
            assertEquals(titles[1], text(activity, R.id.track_title));
            // After stop the title is cleared and the elapsed time reads 0:00.
            activity.findViewById(R.id.stop).performClick();
            runServices();
            assertEquals(PlaybackState.Stopped, service.getState());
            assertEquals("", text(activity, R.id.track_title));
            assertEquals("0:00", text(activity, R.id.time_current));
        }
    }

    @Test
    public void aLoadedPlaylistKeepsThePlayingTrackCurrentWhereverItMoved() throws Exception {
        for (int row = 2; row <= 3; row++) {
            SherlockListActivity activity = start(row);
            ListView list = activity.getListView();
            for (int i = 0; i < list.getCount(); i++) {
                String uri = ((AudioItem) list.getItemAtPosition(i)).getUri();
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(60000, 0));
            }
            // Position 2 is played first so the service has a current item for the reload to keep.
            list.performItemClick(null, 2, 2);
            runServices();
            // The service's playlist is round-tripped through a Parcel, the form in which a
            // playlist rides in a broadcast extra, giving the test its own Playlist object to
            // reorder.
            Parcel parcel = Parcel.obtain();
            service.getPlaylist().writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Playlist moved = Playlist.CREATOR.createFromParcel(parcel);
            // Reversal moves the playing item: with row 2's four items position 2 becomes 1, and
            // with row 3's three items position 2 becomes 0.
            Collections.reverse(moved.items);
            // The row number completes the action, naming the Radio40262 or Radio40263 manager's
            // loaded broadcast; an intent carrying DEFAULT matches only filters that list that
            // category.
            app.sendBroadcast(new Intent("com.mivorio.dev245803.app290233.Radio4026" + row
                    + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST", moved));
            runServices();
            // The service's current item and the reloaded playlist's current item must agree by
            // URI, wherever the reversal moved it.
            assertEquals(service.getCurrentItem().getUri(), service.getPlaylist().getCurrentItem().getUri());
        }
    }

    @Test
    public void shuffleAndRepeatBoxesCycleAndTheMenuStoresTheModes() throws Exception {
        // Two shuffle clicks return shuffle to its starting state and three repeat clicks complete
        // the repeat cycle, judged only by the latest toast.
        String[] shuffleToasts = {"Shuffle is on.", "Shuffle is off."};
        String[] repeatToasts = {"Repeating current song.", "Repeating all songs.", "Repeat is off."};
        for (int row = 2; row <= 3; row++) {
            SherlockListActivity activity = start(row);
            for (String toast : shuffleToasts) {
                activity.findViewById(R.id.indicator_shuffle_box).performClick();
                assertEquals(toast, ShadowToast.getTextOfLatestToast());
            }
            for (String toast : repeatToasts) {
                activity.findViewById(R.id.indicator_repeat_box).performClick();
                assertEquals(toast, ShadowToast.getTextOfLatestToast());
            }
            // The menu items are clicked after the boxes; the stored values are enum names in the
            // preferences file named after AudioActivity.
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            // Mode 0 is Context.MODE_PRIVATE; both rows write the same file within a test.
            android.content.SharedPreferences prefs = app.getSharedPreferences(
                    "com.mivorio.dev245803.app290233.AudioActivity", 0);
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void trackInfoShowsTheShoutcastStatsOfALiveStream() throws Exception {
        // Port 0 makes the system pick a free port and backlog 0 takes the default; the chosen
        // port is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this stats path is served; its comma-separated body yields, per the assertions, 12
        // current, 35 peak, 100 maximum, 9 unique listeners and a bitrate of 128, and the trailing
        // text becomes the song appended to the title after a blank line.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,35,100,9,128,Harbour Song</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The stream points at the local server, so the stats request for it reaches the
            // context above.
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            for (int row = 2; row <= 3; row++) {
                SherlockListActivity activity = start(row);
                // A one-track LIVE_STREAM playlist replaces the screen's own, which steers track
                // info to the stream's stats instead of tags.
                Playlist live = new PlaylistBuilder(activity).addTracks(new String[] {stream},
                        new String[] {"Test Live"}, new String[] {"On air"}, new String[] {"LIVE_STREAM"}).build();
                if (row == 2) {
                    ((Radio40262) activity).playlist = live;
                } else {
                    ((Radio40263) activity).playlist = live;
                }
                activity.onContextItemSelected(contextItem(6, 0));
                assertEquals("Test Live\n\nHarbour Song", trackInfo(R.id.title_text));
                assertEquals("Status: online\nCurrent Listeners: 12 (9 unique)\nPeak Listeners: 35\n"
                        + "Max Listeners: 100\nBitrate: 128", trackInfo(R.id.shoutcast_text));
                assertEquals("On air", trackInfo(R.id.description_text));
                // A live stream has no artist tag, so that section stays hidden.
                assertNull(trackInfo(R.id.artist_text));
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means no grace
            // delay.
            server.stop(0);
        }
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // Every file-descriptor data source, which is how assets are opened, maps to the one key
        // asset, so metadata registered once covers whichever asset track is looked up.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Radio");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        try {
            SherlockListActivity activity = start(2);
            activity.onContextItemSelected(contextItem(6, 0));
            assertEquals("Station Ident", trackInfo(R.id.title_text));
            assertEquals("Mivorio Radio", trackInfo(R.id.artist_text));
            assertEquals("2026", trackInfo(R.id.year_text));
            // No album tag is registered, so the album section is hidden, and an asset track has
            // no stats section.
            assertNull(trackInfo(R.id.album_text));
            assertNull(trackInfo(R.id.shoutcast_text));

            // Recreated while the lookup runs, the screen restores dialog 3 before its playlist has loaded
            // again (Robolectric restores no managed dialog, so the test shows it as Android would).
            ActivityController<Radio40262> controller = Robolectric.buildActivity(Radio40262.class).setup();
            // The directly built screen starts its own playlist load, which runServices delivers
            // before the item is selected.
            runServices();
            // The lookup starts here and recreate runs before it is awaited, so its result must
            // reach the recreated screen.
            controller.get().onContextItemSelected(contextItem(6, 0));
            controller.recreate();
            controller.get().showDialog(3);
            assertEquals("Station Ident", trackInfo(R.id.title_text));
            assertEquals("Mivorio Radio", trackInfo(R.id.artist_text));
        } finally {
            // Resetting in finally stops the asset transform from leaking into other tests.
            DataSource.reset();
        }
    }

    @Test
    public void trackInfoWithoutAnItemToasts() throws Exception {
        for (int row = 2; row <= 3; row++) {
            SherlockListActivity activity = start(row);
            // Opening the track-info dialog with no item selected must toast instead of showing
            // the dialog.
            activity.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Unable to get track info for that item.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        // Indexed by row minus 2; row 2's text ends with a name in parentheses, row 3's with the
        // track's URI.
        String[] expected = {"Listening to News Jingle (Mivorio Radio)",
            "Listening to Episode 2: Coastal Walks http://radio40263.mivorio.example/podcast/episode2.mp3"};
        for (int row = 2; row <= 3; row++) {
            SherlockListActivity activity = start(row);
            // Group 4 at position 1 shares the second track.
            activity.onContextItemSelected(contextItem(4, 1));
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(expected[row - 2], sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void refreshExpandsAgainWithASpinner() throws Exception {
        Radio40262 activity = (Radio40262) start(2);
        // A standalone ActionBarSherlock menu is filled by the screen and kept here, so the
        // refresh item's action view can be inspected afterwards.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The assertion expects the spinner to be set on this same menu, so the screen must act on
        // the menu it was given.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        // Peeking leaves the expand intent queued, so runServices still delivers it below.
        assertEquals("com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        runServices();
        // Once the expand has been delivered the spinner is gone and the list still holds four
        // tracks.
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(4, activity.getListAdapter().getCount());
        Radio40263 fixed = (Radio40263) start(3);
        menu = new MenuBuilder(fixed);
        fixed.onCreateOptionsMenu(menu);
        // The fixed screen adds no refresh item at all.
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        for (int row = 2; row <= 3; row++) {
            SherlockListActivity activity = start(row);
            // About is judged by the latest dialog being showing and carrying the version text.
            shadowOf(activity).clickMenuItem(R.id.about);
            Dialog about = ShadowDialog.getLatestDialog();
            assertEquals(true, about.isShowing());
            assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        }
    }
}
