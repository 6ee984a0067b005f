/*
 * Holds the content URI for feed channels and inherits the `_ID` column name from `BaseColumns`.
 */
package com.mivorio.dev245803.app290233;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ChannelColumns
    implements BaseColumns
{

    public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev245803.app290233.provider.RSSFeed/channels");

}
