/*
 * Pager over one channel's entries. It reads the channel id, the start position and the display
 * mode from the launching intent, then queries the entries newest first into a cursor.
 * RssContentPagerAdapter builds a page from that cursor. The activity owns the cursor and closes
 * it in onDestroy.
 */
package com.mivorio.dev245803.app290233;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Pages through the entries of a channel, newest first, starting at the tapped one; each page
 * is an RSSContentFragment.
 */
public class RSSClassicContentActivity extends SherlockFragmentActivity {
    /**
     * How the pages show their entry: its content, or its link loaded in the page.
     */
    LinkAction fragmentOption = LinkAction.SHOW_RSS_CONTENT;
    private Cursor cursor;

    /**
     * The entry's content, or its description when the content is empty.
     */
    static String getContent(Cursor cursor) {
        // When both columns are empty or null, the result is whatever description holds, which can
        // itself be null.
        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        return content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_content_pager);
        // A missing extra keeps the default SHOW_RSS_CONTENT.
        LinkAction option = (LinkAction) getIntent().getSerializableExtra("DISPLAY_MODE");
        if (option != null) {
            fragmentOption = option;
        }
        long channelId = getIntent().getLongExtra("CHANNEL_ID", -1L);
        // The order matches the list screen's pubdate DESC query, so the POSITION extra points at
        // the same entry the user tapped.
        cursor = getContentResolver().query(EntryColumns.ENTRIES_URI, null, "channel_id=?",
                new String[] {String.valueOf(channelId)}, "pubdate DESC");
        WebViewPager pager = (WebViewPager) findViewById(R.id.pager);
        pager.setAdapter(new RssContentPagerAdapter(this, this, getSupportFragmentManager(), cursor));
        // Only on first creation, so a recreated activity does not jump back to the tapped entry.
        if (savedInstanceState == null) {
            pager.setCurrentItem(getIntent().getIntExtra("POSITION", 0));
        }
    }

    @Override
    protected void onDestroy() {
        cursor.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.rss_content_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 0) {
            return AboutDialogs.createAboutDialog(this);
        }
        return super.onCreateDialog(id);
    }
}
