/*
 * Holds content URIs for feed entries. `RssEntryAdapter` and `ThumbnailLoadTask` append an entry
 * id to `ENTRIES_URI` to get each entry's thumbnail key and stream.
 */
package com.mivorio.dev245803.app290233;

import android.net.Uri;
import android.provider.BaseColumns;

public final class EntryColumns
    implements BaseColumns
{

    public static final Uri ENTRIES_URI = Uri.parse("content://com.mivorio.dev245803.app290233.provider.RSSFeed/entries");
    public static final Uri ENTRIES_LIST_URI = Uri.parse("content://com.mivorio.dev245803.app290233.provider.RSSFeed/entrieslist");

}
