/*
 * Robolectric tests call Playlist and its helpers directly, without services: which station arrays
 * are expandable, how a playlist file served over HTTP expands into tracks, and how advance and
 * previous move the current index under each repeat and playlist mode. Most tests build three
 * tracks with threeTracks and call methods in a set order, because each call moves the index the
 * next call starts from. The last two tests cover the adapter row for the current track and
 * TimeFormatter's minutes and seconds.
 */
package com.mivorio.dev245803.app290233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist's rules: which stations expand, how a playlist file expands, and how the current
 * track moves with the repeat and playlist modes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist threeTracks(RepeatMode repeatMode, PlaylistMode playlistMode) {
        // Three asset tracks A, B and C with empty descriptions; only the repeat and playlist
        // modes change between tests.
        return new PlaylistBuilder(app)
                .addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "ASSET"})
                .setRepeatMode(repeatMode).setPlaylistMode(playlistMode).build();
    }

    @Test
    public void onlyAStationWithAPlaylistFileIsExpandable() {
        assertTrue(Playlist.isExpandable(app, R.array.Radio40262_track_types, R.array.Radio40262_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio40260_track_types, R.array.Radio40260_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio40261_track_types, R.array.Radio40261_track_files));
    }

    @Test
    public void playlistFileFromTheWebExpandsIntoItsTracks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A PLS body with one relative file and one entry of length -1; the test expects the
        // relative file resolved against the list URL and the -1 entry treated as a live stream.
        server.createContext("/shows/list.pls", exchange -> {
            byte[] body = ("[playlist]\nNumberOfEntries=2\nFile1=episode.mp3\nTitle1=Host - First Show\n"
                    + "Length1=300\nFile2=http://127.0.0.1:1/live?id=1\nTitle2=Live\nLength2=-1\nVersion=2\n")
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/shows/list.pls";
        try {
            // The second source names a playlist that is not found, and the test expects it to add
            // nothing, leaving two tracks in all.
            Playlist playlist = new PlaylistBuilder(app, "shows", "Owner")
                    .addTracks(new String[] {url, "gone.m3u"}, new String[] {"Shows", "Gone"},
                            new String[] {"Weekly", ""}, new String[] {"PLAYLIST", "PLAYLIST"})
                    .build();

            assertEquals(2, playlist.size());
            AudioItem episode = playlist.getItem(0);
            assertEquals(url.replace("list.pls", "episode.mp3"), episode.getUri());
            // "Host - First Show" is split at the dash into artist Host and title First Show,
            // while the description is taken from the source row, "Weekly".
            assertEquals("First Show", episode.getTitle());
            assertEquals("Host", episode.getArtist());
            assertEquals("Weekly", episode.getDescription());
            assertTrue(episode.isDownloadable());
            assertTrue(playlist.getItem(1).getTrackType().isLiveStream());
            assertEquals("Live", playlist.getItem(1).getTitle());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void advanceStopsAtTheEndOnlyWithRepeatOff() {
        Playlist off = threeTracks(RepeatMode.OFF, PlaylistMode.SEQUENTIAL);
        // The first manual advance on a new playlist is expected to return true and land on index
        // 0.
        assertTrue(off.advance(AdvanceMode.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // At the last index with repeat off, advance returns false and the index stays at 2;
        // previous from index 0 returns false as well.
        assertFalse(off.advance(AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        Playlist all = threeTracks(RepeatMode.ALL_TRACKS, PlaylistMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // With ALL_TRACKS, advance from index 2 wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(all.advance(AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatsOnlyWhenTheTrackEnds() {
        Playlist one = threeTracks(RepeatMode.ONE_TRACK, PlaylistMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // AUTOMATIC, a track ending, keeps index 1 under ONE_TRACK, while MANUAL still moves on to
        // index 2.
        assertTrue(one.advance(AdvanceMode.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = threeTracks(RepeatMode.OFF, PlaylistMode.SEQUENTIAL);
        playlist.setCurrentIndex(1);
        // Switching to shuffle while index 1 is current must put 1 first in order, so every track
        // plays once starting from the current one.
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);

        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        // With repeat off, advance returns false once all tracks have played, which ends the loop;
        // add returning false would mean a track played twice.
        while (playlist.advance(AdvanceMode.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        assertEquals(1, playlist.order[0]);
    }

    @Test
    public void adapterMarksTheCurrentTrackWithItsState() {
        Playlist playlist = threeTracks(RepeatMode.OFF, PlaylistMode.SEQUENTIAL);
        playlist.setCurrentIndex(1);
        playlist.setPlaybackState(PlaybackState.Playing);
        // Only the current row shows the playback state text; other rows hide both the state and
        // their empty description.
        PlaylistAdapter adapter = new PlaylistAdapter(app, playlist, R.layout.audio_list_row_radio40261);
        FrameLayout parent = new FrameLayout(app);

        View current = adapter.getView(1, null, parent);
        View other = adapter.getView(0, null, parent);

        assertEquals("B", ((TextView) current.findViewById(R.id.audio_title)).getText().toString());
        assertEquals("Playing", ((TextView) current.findViewById(R.id.audio_state)).getText().toString());
        assertEquals(View.GONE, other.findViewById(R.id.audio_state).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.audio_description).getVisibility());
    }

    @Test
    public void timeShowsMinutesAndSeconds() {
        // A negative time shows as 0:00, 65999 ms is cut down to 1:05 instead of rounding up, and
        // 720000 ms shows as 12:00 with no hour part.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("12:00", TimeFormatter.format(720000));
    }
}
