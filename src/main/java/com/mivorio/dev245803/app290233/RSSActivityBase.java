/*
 * Base of the feed list screens. It finds or creates the channel row for the subclass's feed URL,
 * queries that channel's entries newest first, and hands the cursor to the subclass's list through
 * an RssEntryAdapter. A refresh starts RssService with the channel id and URL. The service's
 * FEED_STARTING and FEED_PROCESSED broadcasts then switch the subclass's refreshing state through
 * a receiver registered in onCreate and removed in onDestroy. The cursor lives from onCreate to
 * onDestroy, so subclasses may touch it only between those two calls.
 */
package com.mivorio.dev245803.app290233;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Base of the feed screens: keeps the channel row of the feed URL, lists its entries newest
 * first, refreshes them through RssService and shows a tapped entry by the display mode.
 */
public abstract class RSSActivityBase extends SherlockActivity {
    /**
     * The receiver's filter admits only these two actions, and its FEED_PROCESSED test relies on
     * that.
     */
    static final String FEED_STARTING = "com.mivorio.dev245803.app290233.intent.action.FEED_STARTING";
    static final String FEED_PROCESSED = "com.mivorio.dev245803.app290233.intent.action.FEED_PROCESSED";

    protected Cursor cursor;
    /**
     * Stays -1 until onCreate resolves it. refresh and showEntry pass it on as CHANNEL_ID, so
     * neither may run before onCreate.
     */
    private long channelId = -1L;

    /**
     * Ends the refreshing state when RssService has processed the feed; the list re-queries
     * by itself as the entries arrive.
     */
    private final BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only two actions pass the filter, so the else branch is always FEED_STARTING.
            if (FEED_PROCESSED.equals(intent.getAction())) {
                completeRefresh();
            } else {
                beginRefresh();
            }
        }
    };

    protected abstract LinkAction getDisplayMode();

    protected abstract void setAdapter(RssEntryAdapter adapter);

    protected abstract String getFeedUrl();

    protected abstract boolean isShowingThumbnails();

    protected abstract boolean isShowingMedia();

    protected abstract int getRowLayout();

    protected abstract ListView getRefreshableListView();

    protected abstract void beginRefresh();

    protected abstract void completeRefresh();

    protected abstract Class getDetailActivityClass();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved before the query because the entries are selected by channel_id.
        channelId = getChannelId(getFeedUrl());
        cursor = getContentResolver().query(EntryColumns.ENTRIES_LIST_URI, null, "channel_id=?",
                new String[] {String.valueOf(channelId)}, "pubdate DESC");
        ListView listView = getRefreshableListView();
        RssEntryAdapter adapter;
        if (isShowingThumbnails()) {
            adapter = new RssEntryAdapter(this, cursor, listView, getRowLayout(), (byte) 0);
        } else {
            adapter = new RssEntryAdapter(this, cursor, listView, getRowLayout());
        }
        // Set when the list carries header views, which ListView counts in its item positions.
        adapter.hasHeaderOffset = listView != null && listView.getHeaderViewsCount() > 0;
        setAdapter(adapter);
        IntentFilter filter = new IntentFilter(FEED_STARTING);
        filter.addAction(FEED_PROCESSED);
        // RssService sends both broadcasts in the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API 33 on, the receiver takes only this app's broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(feedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(feedReceiver, filter);
        }
        // A channel with no entries stored yet is fetched once on its first open.
        if (cursor.getCount() == 0) {
            refresh();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(feedReceiver);
        cursor.close();
        super.onDestroy();
    }

    /**
     * Returns the id of the channel row whose link is the feed URL, inserting the row if there
     * is none.
     */
    private long getChannelId(String feedUrl) {
        // Selects by link. If several rows share the link, the first row the provider returns
        // wins.
        Cursor c = getContentResolver().query(ChannelColumns.CONTENT_URI, new String[] {"_id"}, "link=?",
                new String[] {feedUrl}, null);
        try {
            // A null cursor or an empty result both fall through to inserting a new row.
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The new channel row holds only the link. Its id is read from the last segment of the
        // returned URI, so a URI ending in "/7" yields 7. A null URI or a non-numeric segment
        // throws here.
        ContentValues values = new ContentValues();
        values.put("link", feedUrl);
        Uri uri = getContentResolver().insert(ChannelColumns.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Shows the refreshing state and has RssService fetch the feed into the channel.
     */
    void refresh() {
        beginRefresh();
        String feedUrl = getFeedUrl();
        Intent intent = new Intent(this, RssService.class);
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("URL", feedUrl);
        // Media parsing is requested when either media or thumbnails are shown. Thumbnail-only
        // screens still need it.
        intent.putExtra("MEDIA_SUPPORT", isShowingMedia() || isShowingThumbnails());
        // Media group descriptions and thumbnails are read only with the YouTube rules.
        intent.putExtra("YOU_TUBE_FEED", feedUrl.contains("youtube.com/"));
        startService(intent);
    }

    /**
     * Shows the entry at the cursor position: its content in the pager, its link in the pager's
     * web views, or its link in the browser.
     */
    protected void showEntry(int cursorPos) {
        LinkAction mode = getDisplayMode();
        // The switch map turns the mode's ordinal into case numbers 1 to 3. A mode it maps to any
        // other number falls to default, and the tap does nothing.
        switch (LinkActionSwitchMap.SWITCH_MAP_LINK_ACTION[mode.ordinal()]) {
            case 1:
            case 2:
                // Cases 1 and 2 open the detail pager at the tapped cursor position. This works
                // because the pager queries the same channel in the same pubdate DESC order.
                Intent intent = new Intent(this, getDetailActivityClass());
                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("POSITION", cursorPos);
                intent.putExtra("DISPLAY_MODE", mode);
                startActivity(intent);
                break;
            case 3:
                // A position outside the cursor makes moveToPosition return false, and nothing
                // opens.
                if (cursor.moveToPosition(cursorPos)) {
                    ExternalLinkOpener.open(this, cursor.getString(cursor.getColumnIndexOrThrow("link")));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates nothing. The menu holds only items added by overriding code.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item is handled here. Any other item goes to ActivityHelper first and falls
        // back to the superclass.
        if (item.getItemId() == R.id.refresh) {
            refresh();
            return true;
        }
        return ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 is the about dialog. Any other id goes to the superclass.
        if (id == 0) {
            return AboutDialogs.createAboutDialog(this);
        }
        return super.onCreateDialog(id);
    }
}
