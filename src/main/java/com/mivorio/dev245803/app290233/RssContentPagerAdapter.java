/*
 * Builds one `RSSContentFragment` per cursor row for a paging view. It reads the row's title, link
 * and publication date, and gets the body through `RSSClassicContentActivity.getContent`. A
 * parseable date becomes a label relative to now.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.Date;

public final class RssContentPagerAdapter extends SectionPagerAdapter
{
	public RssContentPagerAdapter(RSSClassicContentActivity activity, Context context, FragmentManager fm, Cursor cursor)
	{
		super(context, fm, cursor);
		this.activity = activity;
	}

    final RSSClassicContentActivity activity;
    
    @Override
    public final Fragment createFragment(Context context, Cursor cursor)
    {
        // `getColumnIndexOrThrow` throws if the cursor lacks the column, so the cursor must carry
        // title, link and pubdate.
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        String content;
        String pubDate;
        content = RSSClassicContentActivity.getContent(cursor);
        pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        // The label stays empty when pubdate is null, empty or not parseable by `DateUtil`.
        String dateLabel = "";
        if(pubDate != null && !pubDate.equals(""))
        {
            Date date = DateUtil.parseDate(pubDate);
            Date now = new Date();
            if(date != null)
                dateLabel = DateUtil.formatRelative(context, date, now);
        }
        // Reads `fragmentOption` at creation time, so each fragment gets the activity's value as
        // it was when that page was built.
        return RSSContentFragment.newInstance(title, link, content, dateLabel, activity.fragmentOption);
    }
}
