/*
 * Drives AudioCacheService as Android would under Robolectric. Each job is an intent passed
 * straight to onStartCommand. The helper IntentService that the job starts is taken from the
 * shadow application's started-service queue and run on the test thread. Answers are caught as
 * broadcasts by a receiver registered in setUp. A local HttpServer serves a 100000-byte audio
 * body, an HTML page and a 404, so downloads go over real HTTP. AsyncTask work runs inline and
 * broadcasts wait on the main looper, so every step idles that looper before asserting.
 */
package com.mivorio.dev245803.app290233;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService jobs (DOWNLOAD through FileDownloader, DELETE, SAVE_CACHE / LOAD_CACHE) and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name; names are built by appending to it,
     * e.g. P + "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.mivorio.dev245803.app290233.";

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Body served at /a.mp3 and compared byte for byte with the downloaded file; setUp fills it.
     */
    private final byte[] audio = new byte[100000];
    /**
     * Every cache broadcast in arrival order; last() scans it, and htmlAnswerOr404GivesError
     * clears it between cases.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // ConnectivityHelper needs a context before the service can ask whether a network is up.
        ConnectivityHelper.setContext(app);
        // AsyncTask background work now runs at once on the calling thread; its results still come
        // through the main looper, which the helpers idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each byte is its index cut to eight bits, e.g. audio[300] is 44, so a shifted or
        // truncated copy fails the array comparison.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        // Port 0 lets the system pick a free port and backlog 0 takes the default; the real port
        // is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Fixed-length reply of exactly audio.length bytes with an audio content type, which
            // the downloader accepts.
            ex.sendResponseHeaders(200, audio.length);
            ex.getResponseBody().write(audio);
            ex.close();
        });
        server.createContext("/page", ex -> {
            // A status-200 HTML answer that the downloader has to reject by its content type.
            byte[] html = "<html></html>".getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, html.length);
            ex.getResponseBody().write(html);
            ex.close();
        });
        server.createContext("/missing", ex -> {
            // Length -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Listens for all six answers the cache service broadcasts under its broadcast prefix.
        for (String a : new String[] {"ERROR", "SAVED", "LOADED", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        // A filter matches only if every category on the intent is in it, so adding DEFAULT keeps
        // broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver only records; assertions read the list after the looper has delivered.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioCacheService service() {
        // Runs onCreate only; jobs reach onStartCommand through start(), not through startService.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Builds an intent with one string extra named P + "extra." + extra, hands it to the service,
     * then idles so the resulting broadcasts land in received.
     */
    private void start(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the helper service the cache service started, as Android would, and delivers its answers */
    private void runStarted() {
        // Takes and removes the next intent the app started. The caller must have just run a job
        // that starts a helper, or next is null.
        Intent next = shadowOf(app).getNextStartedService();
        String name = next.getComponent().getClassName();
        // Anything that is neither the downloader nor the saver is run as AudioCacheLoader, the
        // helper LOAD_CACHE starts; onHandleIntent runs synchronously here.
        if (name.equals(FileDownloader.class.getName()))
            Robolectric.buildIntentService(FileDownloader.class, next).create().get().onHandleIntent(next);
        else if (name.equals(AudioCacheSaver.class.getName()))
            Robolectric.buildIntentService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
        else
            Robolectric.buildIntentService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
        // Delivers the broadcasts that the helper and the cache service sent back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the newest matching broadcast, because each later match overwrites found, or null
     * when none came.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : received)
            if ((P + "AudioCache.broadcast." + action).equals(i.getAction())) found = i;
        return found;
    }

    /**
     * One full download: the DOWNLOAD job, then the FileDownloader run. Returns the local path the
     * service gave the URI, which is set even when the download fails.
     */
    private String download(AudioCacheService service, String uri) {
        start(service, "DOWNLOAD", "FROM_URI", uri);
        runStarted();
        return service.getFilePath(uri);
    }

    @Test
    public void downloadSavesToCacheFolderThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService service = service();
        String uri = base + "/a.mp3";
        String path = download(service, uri);

        Intent downloaded = last("DOWNLOADED");
        assertNotNull(downloaded);
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        // Downloads land inside the service's cache folder.
        assertTrue(path.startsWith(service.getCachePath() + "/"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItemState.DOWNLOADED, service.getStatus(uri));

        // A second request for a cached URI is answered from the cache: ALREADY_IN_CACHE with the
        // same path, and no helper is started.
        start(service, "DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlAnswerOr404GivesError() {
        AudioCacheService service = service();
        // Each pair is a URI and the start of the ERROR broadcast's FILE extra; startsWith lets
        // the message carry more text after it.
        String[][] cases = {{base + "/page", "Unacceptable content-type."}, {base + "/missing", "HTTP 404"}};
        for (String[] c : cases) {
            // Clears the previous case's broadcasts so that last() cannot pick up its ERROR.
            received.clear();
            String path = download(service, c[0]);
            assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").startsWith(c[1]));
            assertNull(last("DOWNLOADED"));
            assertEquals(CacheItemState.ERROR, service.getStatus(c[0]));
            assertFalse(service.isCached(c[0]));
            // A rejected download leaves no file at the path it was given.
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() {
        AudioCacheService service = service();
        String uri = base + "/a.mp3";
        String path = download(service, uri);
        assertTrue(new File(path).exists());

        // DELETE needs no helper service: the file is gone as soon as start() returns.
        start(service, "DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        Intent deleted = last("DELETED");
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.isCached(uri));
        // The entry's status reads READY again after the delete.
        assertEquals(CacheItemState.READY, service.getStatus(uri));
    }

    @Test
    public void saveThenLoadGiveBackTheSameCache() {
        AudioCacheService service = service();
        String uri = base + "/a.mp3";
        String path = download(service, uri);
        // A queued entry that never downloaded, so the saved cache holds one entry of each kind.
        service.setItemStatus(base + "/b.mp3", CacheItemState.QUEUED);

        // SAVE_CACHE starts AudioCacheSaver with the file name; runStarted runs it, and the SAVED
        // broadcast echoes that name.
        start(service, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        runStarted();
        assertEquals("test_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // A fresh service instance, so everything asserted below comes from the saved file, not
        // from the first service's memory.
        AudioCacheService loaded = service();
        start(loaded, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        runStarted();
        assertNotNull(last("LOADED"));
        assertEquals("test_cache.dat", loaded.loadedFile);
        assertTrue(loaded.isCached(uri));
        // The restored entry keeps its original path and DOWNLOADED state, while b.mp3 comes back
        // QUEUED and not cached.
        assertEquals(path, loaded.getFilePath(uri));
        assertEquals(CacheItemState.DOWNLOADED, loaded.getItem(uri).getState());
        assertEquals(CacheItemState.QUEUED, loaded.getStatus(base + "/b.mp3"));
        assertFalse(loaded.isCached(base + "/b.mp3"));
        // Both instances use the same cache folder.
        assertEquals(service.getCachePath(), loaded.getCachePath());
    }

    @Test
    public void unreadableCacheFileGivesError() throws Exception {
        // Writes text that is no cache data into the app's private files folder, under the name
        // LOAD_CACHE is then given.
        OutputStream out = new FileOutputStream(app.getFileStreamPath("bad.dat"));
        out.write("not a cache".getBytes("UTF-8"));
        out.close();
        AudioCacheService service = service();
        start(service, "LOAD_CACHE", "FILENAME", "bad.dat");
        runStarted();
        assertNull(last("LOADED"));
        // The failed load gives ERROR but no LOADED, and records no file name as loaded.
        assertEquals("", last("ERROR").getStringExtra(P + "extra.FILE"));
        assertEquals("", service.loadedFile);
    }

    @Test
    public void withoutNetworkNothingIsDownloaded() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityHelper, which got the app context in setUp,
        // report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        AudioCacheService service = service();
        // download() answers false at once: no FileDownloader is started and no cache entry is
        // made for the URI.
        assertFalse(service.download(base + "/a.mp3", false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(base + "/a.mp3"));
    }

    @Test
    public void cancelOfRunningDownloadReachesFileDownloader() {
        AudioCacheService service = service();
        String uri = base + "/a.mp3";
        // Marks the URI as downloading without starting anything, so cancelDownload sees a running
        // download to cancel.
        service.setItemStatus(uri, CacheItemState.DOWNLOADING);
        service.cancelDownload(uri);
        // peek leaves the intent queued, so runStarted can still take it below.
        Intent cancel = shadowOf(app).peekNextStartedService();
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(P + "extra.FROM_URI"));
        // The downloader's queue gets the cancel too: it is no download request, so no error follows.
        runStarted();
        assertNull(last("ERROR"));
        // Handling the cancel sent no ERROR and left the status at DOWNLOADING.
        assertEquals(CacheItemState.DOWNLOADING, service.getStatus(uri));
    }

    @Test
    public void downloadIntoFolderTakesTheFileNameFromTheUri() throws Exception {
        // TO_PATH is a folder here, so the downloader names the file after the URI's last segment,
        // a.mp3.
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "/a.mp3")
                .putExtra(P + "extra.TO_PATH", app.getCacheDir().getPath());
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        assertArrayEquals(audio, Files.readAllBytes(new File(app.getCacheDir(), "a.mp3").toPath()));
    }

    /** Runs SetRingtoneService with the intent the radio screens send; returns its answer */
    private String setRingtone(String uri) {
        // Track type ASSET: the URI is a file name inside the asset folder passed as AUDIO_FOLDER,
        // which assetTrackBecomesRingtone reads back.
        AudioItem item = new AudioItem(uri, "Harbour Bell", "", "", "", "", TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Radio40261/radio_playlist_290233_245803_40261")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The service answers by broadcast; the last one the app sent is taken as its answer,
        // RINGTONE_SET or ERROR.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies the n bytes of each read until read returns -1 at the end of the stream.
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void assetTrackBecomesRingtone() throws Exception {
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", setRingtone("harbour_bell.wav"));
        // Opens the ringtone the system setting now points to and compares its bytes with the
        // original asset.
        android.net.Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        InputStream copy = app.getContentResolver().openInputStream(ringtone);
        InputStream asset = app.getAssets().open("Radio40261/radio_playlist_290233_245803_40261/harbour_bell.wav");
        assertArrayEquals(readAll(asset), readAll(copy));
    }

    @Test
    public void missingTrackFileGivesRingtoneError() {
        assertEquals(P + "SetRingtoneService.ERROR", setRingtone("no_such_track.wav"));
        // A missing asset leaves the default ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
