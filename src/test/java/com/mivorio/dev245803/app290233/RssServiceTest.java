/*
 * Runs RssService's intent handling directly against feeds served by a local HttpServer on a free
 * loopback port, then reads stored rows for channel 7, newest first, through the content resolver.
 * The setUp method registers each path with its body, optional gzip and content type, including a
 * generated PNG for thumbnails. It also registers a receiver that records the starting and
 * processed broadcasts in order. Tests cover RSS 2.0, a redirect, a gzip refresh that must not
 * duplicate rows, Atom base resolution, a media-group video feed, RDF without a date, a non-feed
 * page, error toasts and DateUtil parsing and relative formatting.
 */
package com.mivorio.dev245803.app290233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** RssService as the feed screen starts it, with feeds served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RssServiceTest {
    /**
     * Media namespace declaration shared by the RSS and video feeds.
     */
    private static final String MEDIA = "xmlns:media=\"http://search.yahoo.com/mrss/\"";
    /**
     * Starts with a byte order mark and a newline before the XML declaration, so parsing must
     * tolerate leading content; the first item has an entity, HTML inside CDATA and a thumbnail,
     * the second full content.
     */
    private static final String RSS = "\uFEFF\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" " + MEDIA
            + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>News</title>"
            + "<item><title>First &amp; best</title><link>http://example.org/1</link>"
            + "<description><![CDATA[<p>Hello <b>world</b></p>]]></description>"
            + "<pubDate>Tue, 01 Dec 2026 10:00:00 GMT</pubDate><media:thumbnail url=\"THUMB\"/></item>"
            + "<item><title>Second</title><link>http://example.org/2</link>"
            + "<content:encoded>Full text</content:encoded><pubDate>Wed, 2 Dec 2026 08:30:00 +0200</pubDate></item>"
            + "</channel></rss>";
    /**
     * The relative href resolves against xml:base, the image enclosure link serves as thumbnail,
     * and only an updated time is given.
     */
    private static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" "
            + "xml:base=\"http://example.org/blog/\"><title>Blog</title>"
            + "<entry><title>Post</title><link rel=\"alternate\" href=\"post.html\"/>"
            + "<link rel=\"enclosure\" type=\"image/png\" href=\"THUMB\"/><summary>Short</summary>"
            + "<updated>2026-12-03T12:00:00.250+01:00</updated></entry></feed>";
    /**
     * Title, thumbnail and description sit inside media:group, which the feed flag in the request
     * tells the service to read.
     */
    private static final String YOUTUBE = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" " + MEDIA
            + " xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\"><entry><yt:videoId>v1</yt:videoId><title>Clip</title>"
            + "<link rel=\"alternate\" href=\"https://www.youtube.com/watch?v=v1\"/><published>2026-12-04T09:00:00+00:00</published>"
            + "<media:group><media:title>Clip</media:title><media:thumbnail url=\"THUMB\" width=\"120\" height=\"90\"/>"
            + "<media:description>About the clip</media:description></media:group></entry></feed>";
    /**
     * RDF form with items outside the channel; the second item carries no date.
     */
    private static final String RDF = "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" "
            + "xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>C</title></channel>"
            + "<item><title>Dated</title><link>http://example.org/a</link><dc:date>2026-12-05T10:00:00Z</dc:date></item>"
            + "<item><title>Undated</title><link>http://example.org/b</link></item></rdf:RDF>";

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Filled by the receiver in delivery order, and empty at the start of each test because JUnit
     * makes a new instance per test.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server is already bound by create, so the port chosen for port 0 is known before
        // start.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Thumbnail placeholders are replaced with the local image URL; the gzip copy is served
        // without that replacement.
        serve("/rss.xml", RSS.replace("THUMB", base + "/thumb.png").getBytes("UTF-8"), false, "text/xml");
        serve("/rss.gz", RSS.getBytes("UTF-8"), true, "text/xml");
        serve("/atom.xml", ATOM.replace("THUMB", base + "/thumb.png").getBytes("UTF-8"), false, "application/atom+xml");
        serve("/yt.xml", YOUTUBE.replace("THUMB", base + "/thumb.png").getBytes("UTF-8"), false, "text/xml");
        serve("/page.html", "<html><head><title>Home</title></head><body><p>No feed</p></body></html>".getBytes("UTF-8"), false, "text/html");
        serve("/rdf.xml", RDF.getBytes("UTF-8"), false, "text/xml");
        // The character reference contains non-hexadecimal digits, which makes the XML malformed.
        serve("/broken.xml", "<rss><channel><item><title>&#xZZ;</title></item></channel></rss>".getBytes("UTF-8"), false, "text/xml");
        // An 8 by 6 RGB image encoded as PNG gives the thumbnail a real non-empty body.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        // Not image/png: on the JVM (unlike Android) URLConnection.getContent() turns image types
        // into AWT image producers, and ItemWriter reads the content as a stream.
        serve("/thumb.png", png.toByteArray(), false, "application/octet-stream");
        server.start();
        // Listing DEFAULT lets intents that carry that category match as well as intents with
        // none.
        IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app290233.intent.action.FEED_STARTING");
        filter.addAction("com.mivorio.dev245803.app290233.intent.action.FEED_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application, so broadcasts from the service reach it once the main
        // looper idles.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final byte[] body, final boolean gzip, final String type) {
        server.createContext(path, exchange -> {
            byte[] bytes = body;
            // Compressed on each request and marked with Content-Encoding, so the client must
            // decompress before parsing.
            if (gzip) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GZIPOutputStream zip = new GZIPOutputStream(out);
                zip.write(body);
                zip.close();
                bytes = out.toByteArray();
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // Headers must be added before sendResponseHeaders, which also fixes the exact body
            // length.
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
    }

    /** Starts the service with the extras the feed screen sends. */
    private void fetch(String url, boolean youTube) {
        Intent intent = new Intent(app, RssService.class);
        // Channel 7 matches the selection used by entries.
        intent.putExtra("CHANNEL_ID", 7L);
        intent.putExtra("URL", url);
        intent.putExtra("MEDIA_SUPPORT", true);
        intent.putExtra("YOU_TUBE_FEED", youTube);
        // onHandleIntent is called directly, so fetching and storing finish on the test thread
        // before this method returns.
        RssService service = Robolectric.buildService(RssService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Toasts and broadcasts posted to the main looper are delivered here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cursor entries() {
        // Sorted by pubdate descending; the assertions show ISO UTC text in that column, which
        // sorts in time order.
        return app.getContentResolver().query(EntryColumns.ENTRIES_URI, null, "channel_id=?", new String[] {"7"}, "pubdate DESC");
    }

    private static String get(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /** The thumbnail was fetched and written as the row's file. */
    private void assertThumbnail(Cursor cursor) {
        assertEquals(base + "/thumb.png", get(cursor, "thumb"));
        // The _data column holds the path of the written thumbnail file, which must not be empty.
        assertTrue(new File(get(cursor, "_data")).length() > 0);
    }

    @Test
    public void rss20FeedIsStoredWithBroadcasts() {
        fetch(base + "/rss.xml", false);
        Cursor cursor = entries();
        // The second item is newer and so comes first; its 08:30 at +0200 is stored as 06:30 UTC.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Second", get(cursor, "title"));
        assertEquals("Full text", get(cursor, "content"));
        assertEquals("2026-12-02T06:30:00Z", get(cursor, "pubdate"));
        cursor.moveToNext();
        assertEquals("First & best", get(cursor, "title"));
        assertEquals("http://example.org/1", get(cursor, "link"));
        // The CDATA description's HTML tags are stripped to plain text for the summary.
        assertEquals("Hello world", get(cursor, "summary"));
        assertEquals("2026-12-01T10:00:00Z", get(cursor, "pubdate"));
        assertThumbnail(cursor);
        cursor.close();
        // Exactly two broadcasts: the starting one with its flag, then the processed one carrying
        // the feed URL.
        assertEquals(2, broadcasts.size());
        assertTrue(broadcasts.get(0).getBooleanExtra("STARTING", false));
        assertEquals("com.mivorio.dev245803.app290233.intent.action.FEED_PROCESSED", broadcasts.get(1).getAction());
        assertEquals(base + "/rss.xml", broadcasts.get(1).getStringExtra("URL"));
    }

    @Test
    public void movedFeedIsFollowedToItsNewAddress() {
        // Answers with 301 and a Location header; the two stored rows show the service reached the
        // RSS feed behind it.
        server.createContext("/moved.xml", exchange -> {
            byte[] page = "<html><body>Moved</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Location", base + "/rss.xml");
            exchange.sendResponseHeaders(301, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        fetch(base + "/moved.xml", false);
        Cursor cursor = entries();
        assertEquals(2, cursor.getCount());
        cursor.close();
    }

    @Test
    public void gzipFeedIsStoredOnceOnRefresh() {
        // Fetching the same feed twice must still leave two rows, not four.
        fetch(base + "/rss.gz", false);
        fetch(base + "/rss.gz", false);
        Cursor cursor = entries();
        assertEquals(2, cursor.getCount());
        cursor.close();
    }

    @Test
    public void atomFeedResolvesLinksAndFallsBackToUpdated() {
        fetch(base + "/atom.xml", false);
        Cursor cursor = entries();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Post", get(cursor, "title"));
        // post.html resolved against the feed's xml:base.
        assertEquals("http://example.org/blog/post.html", get(cursor, "link"));
        assertEquals("Short", get(cursor, "summary"));
        // 12:00 at +01:00 is 11:00 UTC, and the quarter second does not appear in the stored text.
        assertEquals("2026-12-03T11:00:00Z", get(cursor, "pubdate"));
        assertEquals(base + "/thumb.png", get(cursor, "media_link"));
        assertThumbnail(cursor);
        cursor.close();
    }

    @Test
    public void youTubeFeedTakesMediaGroup() {
        // The feed flag is true here, so the entry is read from its media group.
        fetch(base + "/yt.xml", true);
        Cursor cursor = entries();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Clip", get(cursor, "title"));
        assertEquals("https://www.youtube.com/watch?v=v1", get(cursor, "link"));
        assertEquals("About the clip", get(cursor, "description"));
        assertEquals("2026-12-04T09:00:00Z", get(cursor, "pubdate"));
        assertThumbnail(cursor);
        cursor.close();
    }

    @Test
    public void pageThatIsNoFeedStoresNothing() {
        fetch(base + "/page.html", false);
        Cursor cursor = entries();
        assertEquals(0, cursor.getCount());
        cursor.close();
        // Even with no rows stored, both the starting and processed broadcasts are sent.
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void unknownHostShowsErrorToast() {
        // The reserved .invalid domain never resolves, which should produce the no-connection
        // toast.
        fetch("http://feeds.invalid/rss.xml", false);
        assertEquals("Unable to resolve host, your data connection appears to be unavailable.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rdfFeedMarksEntriesWithoutDate() {
        fetch(base + "/rdf.xml", false);
        Cursor cursor = entries();
        assertEquals(2, cursor.getCount());
        // Under descending order the undated entry comes first, and has_date is 0 for it and 1 for
        // the dated one.
        cursor.moveToFirst();
        assertEquals("Undated", get(cursor, "title"));
        assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow("has_date")));
        cursor.moveToNext();
        assertEquals("2026-12-05T10:00:00Z", get(cursor, "pubdate"));
        assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("has_date")));
        cursor.close();
    }

    @Test
    public void brokenFeedShowsParseError() {
        fetch(base + "/broken.xml", false);
        assertEquals("Error parsing XML", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void datesParseAndShowTheirAge() {
        // EST is five hours behind UTC, so 05:00 EST equals 10:00 UTC.
        assertEquals(DateUtil.parseDate("2026-12-01T10:00:00Z"), DateUtil.parseDate("1 Dec 2026 05:00 EST"));
        // 10:00 at an offset of minus two and a half hours equals 12:30 UTC.
        assertEquals(DateUtil.parseDate("2026-12-01T12:30:00Z"), DateUtil.parseDate("2026-12-01T10:00:00.5-02:30"));
        // Text in no known date format yields null.
        assertNull(DateUtil.parseDate("yesterday"));
        Date now = new Date();
        // 90 seconds reads as one minute, so the part under a full minute is dropped.
        assertEquals("1 minute ago", DateUtil.formatRelative(app, new Date(now.getTime() - 90000L), now));
        // 200,000,000 ms is about 2.3 days, so only the whole-day prefix is checked.
        assertTrue(DateUtil.formatRelative(app, new Date(now.getTime() - 200000000L), now).startsWith("2 days - "));
    }
}
