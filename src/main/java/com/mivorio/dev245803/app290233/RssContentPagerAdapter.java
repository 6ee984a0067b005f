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
    
    /**
     * Builds one page from the row the cursor is on. Throws if the title, link or pubdate column
     * is missing.
     */
    @Override
    public final Fragment createFragment(Context context, Cursor cursor)
    {
        String s = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        String s2 = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        String s1;
        String s3;
        s1 = RSSClassicContentActivity.getContent(cursor);
        s3 = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        // The date label stays empty when pubdate is null, empty or unparseable. Otherwise it is
        // shown relative to the current time.
        String s4 = "";
        if(s3 != null && !s3.equals(""))
        {
            Date date = DateUtil.parseDate(s3);
            Date date1 = new Date();
            if(date != null)
                s4 = DateUtil.formatRelative(context, date, date1);
        }
        return RSSContentFragment.newInstance(s, s2, s1, s4, activity.fragmentOption);
    }
}
