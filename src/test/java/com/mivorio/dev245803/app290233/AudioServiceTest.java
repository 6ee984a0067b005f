/*
 * Exercises AudioService and SoundboardService under Robolectric, with ShadowMediaPlayer taking
 * the player's place. bind() wires a real AudioCacheService in as the bound cache, creates the
 * player service with a START intent, takes the service object from its binder and gives it a
 * playlist. send() then delivers the same action intents the screens send and idles the main
 * looper. Results are read from the service's state and from the broadcasts a receiver collects in
 * setUp. A local HttpServer, given contexts per test by serve(), answers the Shoutcast stats page
 * and a .pls file, and the loader tests call SourceInfoLoader, AssetInfoLoader and FileLoadTask
 * directly.
 */
package com.mivorio.dev245803.app290233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev245803.app290233.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All player broadcasts in arrival order; extras() and the PLAYER_TYPE checks read them.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Cache instance bound into the player service, kept so a test can mark tracks as downloaded.
     */
    private AudioCacheService cache;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // AsyncTask work such as SourceInfoLoader runs inline; its results arrive when the main
        // looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + name);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The server starts with no contexts, so unknown paths get its 404; serve() adds what a
        // test needs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Answers the path with a fixed status and a UTF-8 body whose length is sent up front.
     */
    private void serve(String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
    }

    /** Binds the service as a screen does (START, PLAYER_TYPE 3) and hands it a playlist. */
    private AudioService bind(Class<? extends AudioService> type, Playlist playlist) {
        // PLAYER_TYPE 3 rides on the start intent, and AudioService's broadcasts later carry it
        // back.
        Intent start = new Intent(P + "audio.action.START", null, app, type).putExtra(P + "extra.PLAYER_TYPE", 3);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Done before the player service is created, so its bind to AudioCacheService is answered
        // with this cache's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent(app, AudioCacheService.class)));
        AudioService created = Robolectric.buildService(type, start).create().get();
        @SuppressWarnings("unchecked")
        AudioService service = ((ServiceBinder<AudioService>) created.onBind(start)).getService();
        service.setPlaylist(playlist);
        service.applyPlaylist();
        return service;
    }

    private Playlist playlist(String type, String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = type;
            // MediaInfo(60000, 0) gives each URI a 60-second duration and no preparation delay, so
            // the fake player prepares it at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[i]), new MediaInfo(60000, 0));
        }
        // Every track gets the same type string; the third array is left with null entries.
        return new PlaylistBuilder(app).setOwner(P + "Radio40260").addTracks(uris, titles, new String[uris.length], types).build();
    }

    private void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index leaves TRACK_INDEX out, as the pause, stop, next and previous intents
        // here do.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects one string extra from each broadcast of the action, in the order they arrived.
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + action)) {
                values.add(intent.getStringExtra(P + "extra." + extra));
            }
        }
        return values;
    }

    @Test
    public void playPauseStopThroughTheScreensIntents() {
        AudioService service = bind(AudioService.class, playlist("REMOTE_FILE", base + "/a.mp3", base + "/b.mp3"));
        send(service, service.getPlayAction(), 1);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(base + "/b.mp3", service.getCurrentItem().getUri());
        // The now-playing text is the title of track 1, and the foreground notification shows it
        // too.
        assertTrue(extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").contains("Track 1"));
        assertEquals("Track 1", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        send(service, service.getPauseAction(), -1);
        send(service, service.getStopAction(), -1);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Each transition is broadcast once: Preparing and Playing on PLAY, then Paused and
        // Stopped.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"),
                extras("STATE_CHANGED", "STATE"));
        // The broadcast before the last carries PLAYER_TYPE 3 from the start intent.
        assertEquals(3, broadcasts.get(broadcasts.size() - 2).getIntExtra(P + "extra.PLAYER_TYPE", 0));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("REMOTE_FILE", base + "/a.mp3", base + "/b.mp3", base + "/c.mp3");
        AudioService service = bind(AudioService.class, playlist);
        send(service, service.getPlayAction(), 2);
        // On the last of three tracks, next does not move before a repeat mode is set.
        send(service, service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, next wraps from index 2 to a.mp3 at index 0, and previous wraps back to
        // c.mp3.
        send(service, service.getNextAction(), -1);
        assertEquals(base + "/a.mp3", service.getCurrentItem().getUri());
        send(service, service.getPreviousAction(), -1);
        assertEquals(base + "/c.mp3", service.getCurrentItem().getUri());
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void aFinishedTrackMovesOnAndTheLastOneStops() {
        Playlist playlist = playlist("REMOTE_FILE", base + "/a.mp3", base + "/b.mp3");
        AudioService service = bind(AudioService.class, playlist);
        send(service, service.getPlayAction(), 0);
        // Simulates the end of track 0; idling lets the service start track 1.
        shadowOf(service.mediaPlayer).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, playlist.getCurrentIndex());
        // The last track ending stops playback instead of wrapping.
        shadowOf(service.mediaPlayer).invokeCompletionListener();
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aPassingFocusLossPausesUntilTheFocusReturns() {
        AudioService service = bind(AudioService.class, playlist("REMOTE_FILE", base + "/a.mp3"));
        send(service, service.getPlayAction(), 0);
        // The listener the service passed with its audio focus request when playback began.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses and a regain resumes, but only while auto-play is on: after
        // setAutoPlay(false) the regain leaves playback paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Playing, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.setAutoPlay(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Paused, service.getState());
    }

    @Test
    public void aCachedTrackPlaysFromItsLocalCopy() throws IOException {
        String uri = base + "/a.mp3";
        // The temp file's path is registered with the fake player so it can be prepared from the
        // local copy.
        File copy = File.createTempFile("copy", ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new MediaInfo(60000, 0));
        AudioService service = bind(AudioService.class, playlist("REMOTE_FILE", uri));
        // Marks the remote URI as downloaded to that path, so play uses the local file instead of
        // streaming it.
        cache.setItemPath(uri, copy.getPath());
        cache.setItemDownloaded(uri, true);
        send(service, service.getPlayAction(), 0);
        assertEquals(copy.getPath(), service.currentStream.getUrl());
        assertTrue(service.isPlaying() && !service.isStreaming());
    }

    @Test
    public void anUnplayableSourceGivesAnError() {
        String uri = base + "/broken.mp3";
        AudioService service = bind(AudioService.class, playlist("REMOTE_FILE", uri));
        // setDataSource on this URI throws, which the service reports as an error before it stops.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("unreadable"));
        send(service, service.getPlayAction(), 0);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(Collections.singletonList(app.getString(R.string.error_accessing_audio_file)),
                extras("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void aFailedStreamWhoseServerIsOfflineReportsOffline() {
        // Stats page whose second field, the status, is 0. The fields are current listeners,
        // status, peak, max, unique, bitrate and title, as sourceInfoLoaderReadsTheShoutcastStats
        // shows.
        serve("/7.html", 200, "<html><body>0,0,5,100,0,128,</body></html>");
        // The stream's host serves /7.html, the page the service reads after the stream fails.
        AudioService service = bind(AudioService.class, playlist("LIVE_STREAM", base + "/live"));
        send(service, service.getPlayAction(), 0);
        assertEquals(PlaybackState.Playing, service.getState());
        // what=1 is MEDIA_ERROR_UNKNOWN and extra -1004 is MEDIA_ERROR_IO. With the server down,
        // the service reports the stream offline and stops.
        shadowOf(service.mediaPlayer).invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(app.getString(R.string.shoutcast_stream_offline)),
                extras("ERROR", "ERROR_MESSAGE"));
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aDroppedStreamWhoseServerIsUpReconnects() {
        // Status 1 means the server is up, so a stream that ends is reconnected.
        serve("/7.html", 200, "<html><body>3,1,5,100,2,128,Song</body></html>");
        AudioService service = bind(AudioService.class, playlist("LIVE_STREAM", base + "/live"));
        send(service, service.getPlayAction(), 0);
        shadowOf(service.mediaPlayer).invokeCompletionListener();
        // Advances the fake clock 11 seconds, past the service's wait before it reconnects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(PlaybackState.Playing, service.getState());
        // Stopped comes between the two Preparing and Playing runs: the drop is reported before
        // the reconnect.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", "Preparing", "Playing"),
                extras("STATE_CHANGED", "STATE"));
    }

    @Test
    public void aPlsStreamIsResolvedBeforeItIsPrepared() {
        String stream = base + "/stream";
        // A one-entry .pls whose File1 is the real stream; the service fetches and parses it
        // before preparing the player.
        serve("/station.pls", 200, "[playlist]\nFile1=" + stream + "\nTitle1=Live\nLength1=-1\nNumberOfEntries=1\n");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new MediaInfo(60000, 0));
        AudioService service = bind(AudioService.class, playlist("LIVE_STREAM", base + "/station.pls"));
        send(service, service.getPlayAction(), 0);
        // currentStream holds the resolved URL, not the .pls address.
        assertEquals(stream, service.currentStream.getUrl());
        assertEquals(PlaybackState.Playing, service.getState());
    }

    /**
     * Keeps the last value the loader delivered.
     */
    private static class Stats implements InfoListener {
        ListenerStats stats;

        @Override
        public void onInfoLoaded(ListenerStats stats) {
            this.stats = stats;
        }
    }

    private static class Tags implements TrackInfoListener {
        TrackInfo info;

        @Override
        public void onInfoLoaded(TrackInfo info) {
            this.info = info;
        }
    }

    @Test
    public void sourceInfoLoaderReadsTheShoutcastStats() {
        // Everything after the sixth comma is the song title, so its own comma survives: "Artist -
        // Song, Part 2".
        serve("/7.html", 200, "<html><body>12,1,35,100,9,128,Artist - Song, Part 2</body></html>");
        Stats listener = new Stats();
        new SourceInfoLoader(listener).execute(base + "/live");
        shadowOf(Looper.getMainLooper()).idle();
        ListenerStats stats = listener.stats;
        assertEquals("12 1 35 100 9 128 Artist - Song, Part 2", stats.getCurrentListeners() + " " + stats.getStatus()
                + " " + stats.getPeakListeners() + " " + stats.getMaxListeners() + " " + stats.getUniqueListeners()
                + " " + stats.getBitrate() + " " + stats.getSongTitle());
        // Port 1 refuses the connection, and the loader delivers the shared ListenerStats.empty()
        // instance.
        new SourceInfoLoader(listener).execute("http://127.0.0.1:1/live");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ListenerStats.empty(), listener.stats);
    }

    @Test
    public void assetAndFileLoadersReadTheTags() throws IOException {
        // An empty file opened as an AssetFileDescriptor with offset 0 and length 0. The shadow
        // retriever matches metadata by that descriptor, offset and length.
        File file = File.createTempFile("tune", ".mp3");
        new FileOutputStream(file).close();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Tags listener = new Tags();
        new AssetInfoLoader(listener).execute(afd);
        shadowOf(Looper.getMainLooper()).idle();
        // Artist and year were given but no album, so the album part between the slashes is empty.
        assertEquals("The Band//1999", listener.info.getArtist() + "/" + listener.info.getAlbum() + "/" + listener.info.getYear());

        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        new FileLoadTask(listener).execute(Uri.fromFile(file).toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Live", listener.info.getAlbum());
        // A path to no file gives the shared TrackInfo.empty() instance.
        new FileLoadTask(listener).execute("/no/such/file.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(TrackInfo.empty(), listener.info);
    }

    @Test
    public void soundboardPlaysAndStopsASoundThroughItsOwnActions() {
        String sound = base + "/horn.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new MediaInfo(3000, 0));
        // The soundboard runs without a playlist.
        AudioService service = bind(SoundboardService.class, null);
        // The URL action carries the sound's address as the intent data.
        service.onStartCommand(new Intent(P + "soundboard.action.URL", Uri.parse(sound), app, SoundboardService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.Playing, service.getState());
        // The now-playing text is the URL's last path segment plus " (playing)".
        assertEquals("horn.mp3 (playing)", service.getNowPlayingText());
        // PLAY on a sound that is already playing starts it again from position 0.
        service.mediaPlayer.seekTo(1500);
        send(service, service.getPlayAction(), -1);
        assertEquals(0, service.getPosition());
        send(service, service.getStopAction(), -1);
        assertEquals(PlaybackState.Stopped, service.getState());
        // The soundboard's broadcasts carry PLAYER_TYPE 1, although the start intent in bind()
        // said 3.
        assertEquals(1, broadcasts.get(broadcasts.size() - 2).getIntExtra(P + "extra.PLAYER_TYPE", 0));
    }
}
