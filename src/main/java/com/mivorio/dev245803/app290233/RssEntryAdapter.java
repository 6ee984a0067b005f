/*
 * Cursor adapter that shows feed entries in a `ListView`. `newView` inflates a row and stores an
 * `EntryViewHolder` as its tag. `bindView` fills the title (as HTML with placeholder images), the
 * summary, a relative or absolute date, and optionally a thumbnail. Thumbnails come from the
 * static soft-reference `bitmapCache`; on a miss a `ThumbnailLoadTask` loads the bitmap and later
 * adds it to the cache. `onContentChanged` keeps the top visible entry at the same place when the
 * data refreshes. Column indices are looked up once in the constructor.
 */
package com.mivorio.dev245803.app290233;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public final class RssEntryAdapter extends CursorAdapter
{
	/**
	 * Static and shared by all adapters; `PlaceholderImageGetter` returns this same instance for
	 * every image tag in a title.
	 */
	protected static ColorDrawable placeholderDrawable = new ColorDrawable(Color.TRANSPARENT);

    // soft-referenced thumbnails keyed by entry uri
    protected static final ConcurrentHashMap bitmapCache = new ConcurrentHashMap(15);
    
    /**
     * One getter for all adapters; it ignores the image source and always returns the transparent
     * placeholder.
     */
    static Html.ImageGetter imageGetter = new PlaceholderImageGetter();
    /**
     * Used for plural and date resources in `bindView`, and by `ThumbnailLoadTask` to reach the
     * `ContentResolver`.
     */
    protected Context context;
    protected final LayoutInflater inflater;
    protected int layoutId;
    /**
     * When true, `bindView` tries the media_link column before the thumb column to decide whether
     * a thumbnail exists.
     */
    protected boolean preferMediaLink = false;
    /**
     * Only the five-argument constructor sets this; when false, `newView` leaves `thumbnailView`
     * null and `bindView` skips all thumbnail work.
     */
    protected boolean showThumbnails = false;
    /**
     * `newView` applies a fixed thumbnail size only when both width and height are nonzero; 0
     * keeps the layout's own size.
     */
    protected int thumbWidth = 0;
    protected int thumbHeight = 0;
    protected int thumbGravity = Gravity.CENTER;
    protected int thumbnailViewId;
    protected int titleViewId;
    protected int descriptionViewId;
    protected int dateViewId;
    /**
     * These indices come from the constructor's cursor and are reused for every later cursor, so a
     * new cursor must have the same column order.
     */
    protected int idColumn;
    protected int titleColumn;
    protected int summaryColumn;
    protected int linkColumn;
    protected int contentColumn;
    protected int pubDateColumn;
    protected int thumbColumn;
    protected int mediaLinkColumn;
    protected ListView listView;
    /**
     * When true, list position 0 is a header row, so `onContentChanged` subtracts one to get a
     * cursor position; both constructors set it false.
     */
    protected boolean hasHeaderOffset;
    
    /**
     * Builds a row layout without thumbnails. All eight columns must exist or
     * `getColumnIndexOrThrow` throws `IllegalArgumentException`, and `thumbnailViewId` stays 0.
     */
    public RssEntryAdapter(Context context, Cursor cursor, ListView listView, int viewLayout)
    {
        // Passing `true` as autoRequery makes `CursorAdapter` observe the cursor and call
        // `onContentChanged` when its data changes.
        super(context, cursor, true);
        this.context = context;
        inflater = LayoutInflater.from(context);
        layoutId = viewLayout;
        idColumn = cursor.getColumnIndexOrThrow("_id");
        titleColumn = cursor.getColumnIndexOrThrow("title");
        summaryColumn = cursor.getColumnIndexOrThrow("summary");
        linkColumn = cursor.getColumnIndexOrThrow("link");
        contentColumn = cursor.getColumnIndexOrThrow("content");
        pubDateColumn = cursor.getColumnIndexOrThrow("pubdate");
        thumbColumn = cursor.getColumnIndexOrThrow("thumb");
        mediaLinkColumn = cursor.getColumnIndexOrThrow("media_link");
        titleViewId = R.id.entry_title;
        descriptionViewId = R.id.entry_description;
        dateViewId = R.id.entry_date;
        this.listView = listView;
        hasHeaderOffset = false;
    }

    /**
     * The flag value is never read; it only selects this overload, which also looks up the
     * thumbnail view and turns thumbnails on.
     */
    public RssEntryAdapter(Context context, Cursor cursor, ListView listView, int viewLayout, byte flag)
    {
        super(context, cursor, true);
        this.context = context;
        inflater = LayoutInflater.from(context);
        layoutId = viewLayout;
        idColumn = cursor.getColumnIndexOrThrow("_id");
        titleColumn = cursor.getColumnIndexOrThrow("title");
        summaryColumn = cursor.getColumnIndexOrThrow("summary");
        linkColumn = cursor.getColumnIndexOrThrow("link");
        contentColumn = cursor.getColumnIndexOrThrow("content");
        pubDateColumn = cursor.getColumnIndexOrThrow("pubdate");
        thumbColumn = cursor.getColumnIndexOrThrow("thumb");
        mediaLinkColumn = cursor.getColumnIndexOrThrow("media_link");
        titleViewId = R.id.entry_title;
        descriptionViewId = R.id.entry_description;
        dateViewId = R.id.entry_date;
        thumbnailViewId = R.id.thumbnail;
        showThumbnails = true;
        this.listView = listView;
        hasHeaderOffset = false;
    }

    /**
     * Fills a row from the current cursor row. A null view, cursor or tag makes it return without
     * change. Each part (thumbnail, title, summary, date) runs only if its view exists in the
     * holder. Every branch sets or clears its view, because recycled rows still show the previous
     * entry.
     */
    public final void bindView(View view, Context context, Cursor cursor)
    {
        if(view != null)
        {
            if(cursor != null)
            {
                EntryViewHolder entryviewholder = (EntryViewHolder)view.getTag();
                if(entryviewholder != null)
                {
                    // The id is stored so `onContentChanged` can find which entry is in the top
                    // row.
                    entryviewholder.entryId = cursor.getInt(idColumn);
                    if(showThumbnails && entryviewholder.thumbnailView != null)
                    {
                        ImageView imageview = entryviewholder.thumbnailView;
                        if(imageview != null && cursor != null)
                        {
                            // Clearing the tag first means any `ThumbnailLoadTask` still running
                            // for this recycled view no longer matches the tag, so it cannot put
                            // an old entry's image here.
                            imageview.setTag(null);
                            try
                            {
                                // The key is `ENTRIES_URI` plus the row id, such as
                                // `.../entries/42` for id 42. `ThumbnailLoadTask` opens the same
                                // URI and caches under the same string.
                                Uri uri = ContentUris.withAppendedId(EntryColumns.ENTRIES_URI, cursor.getInt(idColumn));
                                if(uri != null)
                                {
                                    String key = uri.toString();
                                    SoftReference softreference = (SoftReference)bitmapCache.get(key);
                                    Bitmap bitmap;
                                    if(softreference != null)
                                    {
                                        // A soft reference may have been cleared by the garbage
                                        // collector. In that case the empty entry is removed and
                                        // the bitmap is loaded again.
                                        bitmap = (Bitmap)softreference.get();
                                        if(bitmap == null)
                                            bitmapCache.remove(key);
                                    } else
                                    {
                                        bitmap = null;
                                    }
                                    if(bitmap != null)
                                    {
                                        // A cache hit shows the bitmap at once, and the tag is
                                        // cleared so no task is treated as the owner.
                                        imageview.setImageBitmap(bitmap);
                                        imageview.setTag(null);
                                    } else
                                    {
                                        String thumbUrl = null;
                                        // An empty media link counts as missing and falls back to
                                        // the thumb column.
                                        if(preferMediaLink)
                                        {
                                            thumbUrl = cursor.getString(mediaLinkColumn);
                                            if(thumbUrl == null || thumbUrl.equals(""))
                                                thumbUrl = null;
                                        }
                                        if(thumbUrl == null)
                                            thumbUrl = cursor.getString(thumbColumn);
                                        // The URL text only decides whether a thumbnail exists;
                                        // the task loads the bitmap from the entry URI, not from
                                        // this URL.
                                        if(thumbUrl != null && !thumbUrl.equals(""))
                                        {
                                            // Clears the recycled row's old image while the new
                                            // one loads.
                                            imageview.setImageBitmap(null);
                                            ThumbnailLoadTask thumbnailloadtask = new ThumbnailLoadTask(this, imageview);
                                            // The tag marks this task as the view's current owner;
                                            // the task updates the view only if the tag is still
                                            // itself when it finishes.
                                            imageview.setTag(thumbnailloadtask);
                                            thumbnailloadtask.execute(new Uri[] {
                                                uri
                                            });
                                        } else
                                        {
                                            // An entry with no thumb or media link gets the
                                            // default feed icon.
                                            imageview.setImageResource(R.drawable.rss_feed_default);
                                        }
                                    }
                                }
                            }
                            catch(Exception exception) { }
                        }
                    }
                    if(entryviewholder.titleView != null)
                    {
                        // The title is parsed as HTML, so tags and entities in it are rendered; a
                        // null title clears the text.
                        String title = cursor.getString(titleColumn);
                        if(title != null)
                            entryviewholder.titleView.setText(Html.fromHtml(title, imageGetter, null));
                        else
                            entryviewholder.titleView.setText("");
                    }
                    if(entryviewholder.descriptionView != null)
                    {
                        String summary = cursor.getString(summaryColumn);
                        if(summary != null)
                        {
                            String title = cursor.getString(titleColumn);
                            // The summary is hidden when it is empty or identical
                            // to the title.
                            if(summary.equals(title) || summary.equals(""))
                                entryviewholder.descriptionView.setVisibility(View.GONE);
                            else
                            {
                                // Removes only leading whitespace; for example `"  \nNews"`
                                // becomes `"News"`, and trailing spaces stay.
                                entryviewholder.descriptionView.setText(summary.replaceAll("^\\s+", ""));
                                // A recycled row may have been hidden, so it must be made visible
                                // again.
                                if(entryviewholder.descriptionView.getVisibility() != View.VISIBLE)
                                    entryviewholder.descriptionView.setVisibility(View.VISIBLE);
                            }
                        } else
                        {
                            // A null summary is hidden just like an empty one.
                            entryviewholder.descriptionView.setVisibility(View.GONE);
                        }
                    }
                    if(entryviewholder.dateView != null)
                    {
                        String pubDate = cursor.getString(pubDateColumn);
                        if(pubDate != null && !pubDate.equals(""))
                        {
                            // A pubdate `DateUtil` cannot parse leaves the date text empty.
                            Date date = DateUtil.parseDate(pubDate);
                            Date now = new Date();
                            if(date != null)
                            {
                                String label = null;
                                if(this.context != null)
                                {
                                    // Age in milliseconds. A negative age (a future date) skips
                                    // every relative case and gets the absolute format below.
                                    long age = now.getTime() - date.getTime();
                                    if(age >= 0L)
                                    {
                                        // The buckets are: under one minute in seconds, under one
                                        // hour in minutes, under one day in hours, and under three
                                        // days in days plus the time. Integer division rounds
                                        // down, so an age of 5,400,000 ms (90 minutes) falls in
                                        // the hour bucket with count 1.
                                        if(age < 60000L)
                                        {
                                            long count = age / 1000L;
                                            // The count is passed twice: once to pick the plural
                                            // form and once as the format argument. Each bucket
                                            // keeps it below 60, so the int cast cannot overflow.
                                            label = this.context.getResources().getQuantityString(R.plurals.seconds_ago, (int)count, Long.valueOf(count));
                                        } else
                                        if(age < 3600000L)
                                        {
                                            long count = age / 60000L;
                                            label = this.context.getResources().getQuantityString(R.plurals.minutes_ago, (int)count, Long.valueOf(count));
                                        } else
                                        if(age < 86400000L)
                                        {
                                            long count = age / 3600000L;
                                            label = this.context.getResources().getQuantityString(R.plurals.hours_ago, (int)count, Long.valueOf(count));
                                        } else
                                        if(age < 259200000L)
                                        {
                                            long count = age / 86400000L;
                                            // For example, an age of 2.5 days gives count 2, and
                                            // the short time of the original date is appended
                                            // after `" - "`.
                                            label = this.context.getResources().getQuantityString(R.plurals.days_ago, (int)count, Long.valueOf(count)) + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
                                        }
                                    }
                                }
                                // three days or older, in the future, or without a context: absolute date and time
                                if(label == null)
                                    label = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
                                // Sets either the relative label or the absolute medium-date and
                                // short-time fallback.
                                entryviewholder.dateView.setText(label);
                            }
                            else
                                entryviewholder.dateView.setText("");
                        } else
                        {
                            // A missing date clears the text so a recycled row does not show
                            // another entry's date.
                            entryviewholder.dateView.setText("");
                        }
                    }
                }
            }
        }
    }
    
	/**
	 * Inflates one row and caches its child views in a holder, so `bindView` never calls
	 * `findViewById`. The `false` argument leaves attaching the row to the `ListView`.
	 */
	public final View newView(Context context, Cursor cursor, ViewGroup parent)
	{
	    View view;
	    
		view = inflater.inflate(layoutId, parent, false);
		if(view != null)
		{
			EntryViewHolder entryviewholder = new EntryViewHolder();
			entryviewholder.titleView = (TextView)view.findViewById(titleViewId);
			entryviewholder.descriptionView = (TextView)view.findViewById(descriptionViewId);
			entryviewholder.dateView = (TextView)view.findViewById(dateViewId);
	        if(showThumbnails)
	            entryviewholder.thumbnailView = (ImageView)view.findViewById(thumbnailViewId);
	        else
	            entryviewholder.thumbnailView = null;
	        // The fixed size is applied to both the image and its selector overlay, centred.
	        // Their parent must be a FrameLayout.
	        if(thumbWidth != 0 && thumbHeight != 0 && entryviewholder.thumbnailView != null)
	        {
	            // `FrameLayout.LayoutParams` replaces any params from the layout, so the image's
	            // parent must be a `FrameLayout`, or its layout params will not match the parent.
	            entryviewholder.thumbnailView.setLayoutParams(new FrameLayout.LayoutParams(thumbWidth, thumbHeight, Gravity.CENTER));
	            // The optional selector overlay gets the same size and centring so it covers the
	            // thumbnail exactly.
	            ImageView imageview = (ImageView)view.findViewById(R.id.thumbnail_selector);
	            if(imageview != null)
	                imageview.setLayoutParams(new FrameLayout.LayoutParams(thumbWidth, thumbHeight, Gravity.CENTER));
	        }
			// `bindView` and `onContentChanged` read this holder back from the row's tag.
			view.setTag(entryviewholder);
		}
		
		return view;
	}

    // keeps the entry at the top of the list in place when the cursor is refreshed
    protected final void onContentChanged()
    {
        // -1 means no anchor entry, and then no repositioning happens after the refresh.
        int anchorId;
        int firstPosition;
        if(listView != null)
        {
            // Read before `super.onContentChanged()`, while the child views still show the old
            // rows.
            firstPosition = listView.getFirstVisiblePosition();
            // The header shifts list positions by one, so it becomes the cursor position of the
            // first visible entry.
            if(hasHeaderOffset)
                firstPosition--;
            // A negative value means the header row itself is at the top, so there is no entry to
            // anchor.
            if(firstPosition >= 0)
            {
                // Child 0 is the first visible row, and its holder holds the id `bindView` last
                // gave it.
                View view = listView.getChildAt(0);
                if(view != null)
                {
                    EntryViewHolder entryviewholder = (EntryViewHolder)view.getTag();
                    if(entryviewholder != null)
                        anchorId = entryviewholder.entryId;
                    else
                        anchorId = -1;
                } else
                {
                    anchorId = -1;
                }
            } else
            {
                anchorId = -1;
            }
        } else
        {
            anchorId = -1;
            firstPosition = 0;
        }
        // With autoRequery on, the base class refreshes the cursor and notifies the list here, so
        // entries may have moved.
        super.onContentChanged();
        if(anchorId != -1 && listView != null)
        {
            Cursor cursor = getCursor();
            // An empty or closed cursor skips the search, and the list stays where the refresh
            // left it.
            if(cursor != null && !cursor.isClosed() && cursor.moveToFirst())
            {
                // Linear scan of the refreshed cursor, which ends at the anchor entry's new position.
                int position = 0;
                do
                {
                    if(cursor.getInt(idColumn) == anchorId)
                    {
                        // If the anchor is still at the same cursor position, nothing needs to
                        // move.
                        if(position != firstPosition)
                        {
                            // Example: the anchor was at cursor position 10 and list position 11
                            // with a header; after three new entries it is at 13, so selection =
                            // 13 - 10 + 11 = 14.
                            int selection = position - firstPosition + listView.getFirstVisiblePosition();
                            View firstChild = listView.getChildAt(0);
                            int top;
                            if(firstChild != null)
                                top = firstChild.getTop();
                            else
                                top = 0;
                            // Reusing the top offset of the old first row keeps the anchor at the
                            // same pixel position, not just as the first row.
                            listView.setSelectionFromTop(selection, top);
                        }
                        break;
                    }
                    position++;
                } while(cursor.moveToNext());
            }
        }
    }

}
