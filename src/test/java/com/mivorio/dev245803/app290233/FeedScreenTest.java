/*
 * Robolectric tests drive the feed screen end to end: setup stores a channel row for the screen's
 * feed URL, each test adds entry rows through the content resolver, then opens the screen the way
 * the dashboard's fifth row does and checks the list rows, the pull-to-refresh header, and the
 * services and activities it starts. The helpers share the resolver and channel id set in setup,
 * so entry() only works after it has run. Views are measured and laid out by hand before rows are
 * read. The main looper is idled after every touch or data change so that posted work and loader
 * callbacks run before the assertions.
 */
package com.mivorio.dev245803.app290233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FeedScreenTest {
    /**
     * Resolver of the Robolectric application, set again before each test; every insert, query and
     * update in these tests goes through it.
     */
    private ContentResolver resolver;
    /**
     * Row id of the channel created in setup; entry() links rows to it, and assertFetchStarted
     * expects it as the service's CHANNEL_ID extra.
     */
    private long channel;

    @Before
    public void channelOfTheFeed() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The channel's link is the same string resource the screen fetches, so the screen finds
        // this channel when it opens.
        channel = insert(ChannelColumns.CONTENT_URI, "link", RuntimeEnvironment.getApplication().getString(R.string.Youtube74253_rss_feed_url));
    }

    /**
     * Takes alternating column names and values, so pairs must have an even length; an odd count
     * throws ArrayIndexOutOfBoundsException at pairs[i + 1]. Every value is stored as its
     * String.valueOf text, for example channel id 3 becomes "3", and the new row id is parsed from
     * the last segment of the returned URI.
     */
    private long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    /** An entry of the screen's channel, published ageMs ago. */
    private long entry(String title, String summary, long ageMs, String thumb) {
        // Dates are stored as UTC text with a literal Z; the zone must be set, or the formatter
        // would write local time under the Z label and shift every entry's age by the device
        // offset.
        SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        stored.setTimeZone(TimeZone.getTimeZone("UTC"));
        return insert(EntryColumns.ENTRIES_URI, "channel_id", channel, "title", title, "summary", summary,
                "link", "http://127.0.0.1/" + title, "content", "<p>" + title + " content</p>", "description", "",
                "pubdate", stored.format(new Date(System.currentTimeMillis() - ageMs)), "thumb", thumb, "media_link", "");
    }

    /**
     * Robolectric runs no layout pass on its own, so list children do not exist until the view is
     * measured and laid out. The width is fixed at 480 px, and the height decides how many rows
     * become children.
     */
    private static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }

    /** The feed screen as the launcher's fifth row opens it. */
    private Youtube74253 openFeedScreen() {
        // setup() runs create, start and resume, so the dashboard's list is filled before it is
        // laid out.
        DashboardActivity launcher = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ListView rows = launcher.getListView();
        layout(rows, 800);
        // Clicks position 4, the fifth row, and passes 4 as the id as well; the shadow then
        // captures the intent the click starts instead of launching it.
        rows.performItemClick(rows.getChildAt(4), 4, 4);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Building the screen from the captured intent gives it the same extras a real launch
        // would carry.
        return Robolectric.buildActivity(Youtube74253.class, intent).setup().get();
    }

    /** The row view at a list position (the header is position 0). */
    private static View row(ListView list, int position) {
        // getChildAt counts only the rows that are on screen, so the position is shifted by the
        // first visible one; without scrolling, position 1 is child 1, the first entry under the
        // header.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same; idling the main looper afterwards runs whatever
        // the touch posted, such as a refresh start or a page settle.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsEntriesAndKeepsItsPlace() throws Exception {
        // Ages are chosen to hit each date format: 90 s shows as "1 minute ago", 2 h as "2 hours
        // ago", 2 days plus a minute as a day count with a dash, and 5 to 11 days as text without
        // "ago".
        long withThumb = entry("First", "First", 90000L, "http://127.0.0.1/first.jpg");
        // The summary starts with a newline and spaces, and the test expects the description view
        // to show it trimmed.
        entry("Second", "\n  About the second", 2 * 3600000L, "");
        entry("Third", "", 2 * 86400000L + 60000L, "");
        // Seven older entries bring the total to ten, enough for the list to scroll once its
        // height is cut to 120 px.
        for (int i = 5; i < 12; i++) {
            entry("Old " + i, "", i * 86400000L, "");
        }
        // The thumbnail file as ItemWriter leaves it, named by the entry's _data.
        Cursor data = resolver.query(ContentUris.withAppendedId(EntryColumns.ENTRIES_URI, withThumb), new String[] {"_data"}, null, null, null);
        // The query returns one row for this id, and its _data column holds the file path; the
        // JPEG is written there before the screen opens so the row's thumbnail load can find it.
        data.moveToFirst();
        OutputStream out = new FileOutputStream(data.getString(0));
        data.close();
        // An 8x8 bitmap is enough, because the test only checks that the thumbnail ends up as a
        // BitmapDrawable.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, out);
        out.close();
        Youtube74253 screen = openFeedScreen();
        ListView list = screen.getRefreshableListView();
        layout(list, 800);
        View first = row(list, 1);
        // Allows up to 100 waits of 20 ms, about two seconds in all, and idles the main looper
        // after each wait so a posted result can reach the view; if the drawable never arrives,
        // the assertion after the loop fails.
        for (int wait = 0; wait < 100 && !(((ImageView) first.findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable); wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("First", text(first, R.id.entry_title));
        // First's summary equals its title, and the test expects the description view to be hidden
        // in that case.
        assertEquals(View.GONE, first.findViewById(R.id.entry_description).getVisibility());
        assertEquals("1 minute ago", text(first, R.id.entry_date));
        assertTrue(((ImageView) first.findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);
        View second = row(list, 2);
        assertEquals("About the second", text(second, R.id.entry_description));
        assertEquals("2 hours ago", text(second, R.id.entry_date));
        // A row with an empty thumb shows the default feed drawable, which is checked by its
        // resource id through the shadow.
        assertEquals(R.drawable.rss_feed_default,
                shadowOf(((ImageView) second.findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId());
        // Two days and one minute crosses the day boundary, so the date text starts with a day
        // count and a dash.
        assertTrue(text(row(list, 3), R.id.entry_date).startsWith("2 days - "));
        assertFalse(text(row(list, 4), R.id.entry_date).contains("ago"));

        // Scrolled down, the list keeps its top row in place when newer entries arrive.
        layout(list, 120);
        // At 120 px only a few rows are children, and scrolling 250 px makes a later row the top
        // child; its title is the anchor checked after the insert.
        list.scrollListBy(250);
        String top = text(list.getChildAt(0), R.id.entry_title);
        // Both new entries are younger than every stored one, so they sort above the rows already
        // shown.
        entry("Newer", "", 1000L, "");
        entry("Newest", "", 0L, "");
        // Idling delivers the content change to the list before it is laid out again.
        shadowOf(Looper.getMainLooper()).idle();
        layout(list, 120);
        // Twelve entries are the ten stored first plus the two new ones; the header is left out of
        // the count.
        assertEquals(12, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertEquals(top, text(list.getChildAt(0), R.id.entry_title));
    }

    /** Asserts the screen shows "Loading…" and has started RssService on its feed URL and channel. */
    private Intent assertFetchStarted(Youtube74253 screen) {
        // Looks in the pull-to-refresh view's header for a visible spinner and the refreshing
        // label. It then pops the next started service, so each start can be checked only once,
        // and returns that intent so a caller can run the service itself.
        View pull = screen.findViewById(R.id.pull_refresh_list);
        assertEquals(View.VISIBLE, pull.findViewById(R.id.pull_to_refresh_progress).getVisibility());
        assertEquals(screen.getString(R.string.pull_to_refresh_refreshing_label), text(pull, R.id.pull_to_refresh_text));
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(RssService.class.getName(), started.getComponent().getClassName());
        assertEquals(screen.getString(R.string.Youtube74253_rss_feed_url), started.getStringExtra("URL"));
        // With -1 as the default, a missing extra fails against the real channel id.
        assertEquals(channel, started.getLongExtra("CHANNEL_ID", -1L));
        return started;
    }

    @Test
    public void openWithEntriesStoredFetchesNothingUntilAPull() {
        // Because an entry is stored, opening the screen must start no service; only the downward
        // drag of 390 px and the release that follow may start one.
        entry("Stored", "", 1000L, "");
        Youtube74253 screen = openFeedScreen();
        assertNull(shadowOf(screen).getNextStartedService());
        View pull = screen.findViewById(R.id.pull_refresh_list);
        layout(pull, 800);
        // The drag is split into a down event, two moves and an up event, so the view sees motion
        // before the release, and the looper is idled after each.
        touch(pull, MotionEvent.ACTION_DOWN, 100, 10);
        touch(pull, MotionEvent.ACTION_MOVE, 100, 200);
        touch(pull, MotionEvent.ACTION_MOVE, 100, 400);
        touch(pull, MotionEvent.ACTION_UP, 100, 400);
        assertFetchStarted(screen);
    }

    @Test
    public void firstOpenFetchesTheFeedAndFeedProcessedEndsTheRefresh() throws Exception {
        // No entries are stored here, so opening the screen is enough to start the fetch.
        Youtube74253 screen = openFeedScreen();
        Intent started = assertFetchStarted(screen);
        View progress = screen.findViewById(R.id.pull_to_refresh_progress);

        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A minimal Atom feed with a media group; the test expects its title as the row title and
        // media:description as the row description.
        byte[] feed = ("<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\"><title>Videos</title>"
                + "<entry><title>Clip one</title><link rel=\"alternate\" href=\"http://127.0.0.1/v/1\"/>"
                + "<published>2020-01-02T10:00:00+00:00</published>"
                + "<media:group><media:description>The first clip</media:description></media:group></entry>"
                + "</feed>").getBytes("UTF-8");
        server.createContext("/feed.xml", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        try {
            // The started intent is reused with only the URL replaced by the local server's, so
            // CHANNEL_ID still names this screen's channel.
            started.putExtra("URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml");
            RssService service = Robolectric.buildService(RssService.class, started).create().get();
            // onHandleIntent is called directly, so the fetch runs on the test thread and has
            // finished before the server stops.
            service.onHandleIntent(started);
        } finally {
            server.stop(0);
        }
        // Idling runs what the service posted back; after that, the spinner must be gone and the
        // new entry listed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());
        ListView list = screen.getRefreshableListView();
        layout(list, 800);
        assertEquals("Clip one", text(row(list, 1), R.id.entry_title));
        assertEquals("The first clip", text(row(list, 1), R.id.entry_description));
    }

    @Test
    public void tapOpensThePagerOnTheEntrySwipeShowsTheNextAndLinksLeave() {
        // The entries differ only in age, so the list shows Newest, Middle and Oldest at positions
        // 1 to 3, and the click on position 2 picks Middle.
        entry("Newest", "", 1000L, "");
        entry("Middle", "", 2000L, "");
        long oldest = entry("Oldest", "", 3000L, "");
        // Oldest gets empty content and a description, so its page must fall back to showing the
        // description.
        ContentValues noContent = new ContentValues();
        noContent.put("content", "");
        noContent.put("description", "Only a description");
        resolver.update(ContentUris.withAppendedId(EntryColumns.ENTRIES_URI, oldest), noContent, null, null);
        Youtube74253 screen = openFeedScreen();
        ListView list = screen.getRefreshableListView();
        layout(list, 800);
        // Passes the adapter's id for that position, as a real tap would.
        list.performItemClick(row(list, 2), 2, list.getItemIdAtPosition(2));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());

        RSSClassicContentActivity pager = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        WebViewPager viewPager = (WebViewPager) pager.findViewById(R.id.pager);
        layout(pager.getWindow().getDecorView(), 800);
        // The pager opens on item 1, Middle, so its index counts from the newest entry and leaves
        // out the list header.
        assertEquals(1, viewPager.getCurrentItem());
        assertEquals("Middle", text(page(pager, 1).getView(), R.id.content_title));
        // A leftward drag of 400 px across the 480 px wide pager turns to the next page; idling
        // for a second lets the scroll settle.
        touch(viewPager, MotionEvent.ACTION_DOWN, 440, 300);
        touch(viewPager, MotionEvent.ACTION_MOVE, 340, 300);
        touch(viewPager, MotionEvent.ACTION_MOVE, 40, 300);
        touch(viewPager, MotionEvent.ACTION_UP, 40, 300);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(2, viewPager.getCurrentItem());
        View page = page(pager, 2).getView();
        assertEquals("Oldest", text(page, R.id.content_title));
        // The shadow records the last loadDataWithBaseURL call, whose data must be the
        // description.
        ShadowWebView web = shadowOf((ExtendedWebView) page.findViewById(R.id.content_web_view));
        assertEquals("Only a description", web.getLastLoadDataWithBaseURL().data);

        ExtendedWebView webView = (ExtendedWebView) page.findViewById(R.id.content_web_view);
        // A tel: link must start a dial activity, and a mailto: link an activity carrying the same
        // URI.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:5551234");
        assertEquals(Intent.ACTION_DIAL, shadowOf(pager).getNextStartedActivity().getAction());
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:a@example.com");
        assertEquals("mailto:a@example.com", shadowOf(pager).getNextStartedActivity().getDataString());
        // Hit test type 7 is WebView's anchor type, so the URL counts as a tapped link and must
        // leave in an ACTION_VIEW intent.
        web.setHitTestResult(ShadowWebView.createHitTestResult(7, "http://127.0.0.1/more"));
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/more");
        Intent browser = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/more", browser.getDataString());
        // A redirect of the page itself, not a tap, stays in the web view.
        web.setHitTestResult(ShadowWebView.createHitTestResult(0, null));
        // With type 0, WebView's unknown type, no activity starts and the web view loads the URL
        // itself.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/next");
        assertNull(shadowOf(pager).getNextStartedActivity());
        assertEquals("http://127.0.0.1/next", web.getLastLoadedUrl());
    }

    private static Fragment page(RSSClassicContentActivity pager, int position) {
        // A FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and the
        // position, so this finds the page at a position, or null if that page was never created.
        return pager.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Test
    public void longPressSharesTheLinkButNotOnTheHeader() {
        entry("Shared", "", 1000L, "");
        Youtube74253 screen = openFeedScreen();
        ListView list = screen.getRefreshableListView();
        layout(list, 800);
        // Position 0 is the header, so a long press there must start nothing, while the entry row
        // below it must start a chooser that wraps ACTION_SEND.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, list.getItemIdAtPosition(1));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected text is the entry link, built from the title, followed by ": ".
        assertEquals("http://127.0.0.1/Shared: ", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuRefreshesAndShowsAbout() {
        entry("Stored", "", 1000L, "");
        Youtube74253 screen = openFeedScreen();
        // The refresh item starts RssService even though an entry is stored, unlike a plain open;
        // the about item must show a dialog once the looper runs.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(RssService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.about);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
