/*
 * Caches a list row's child views and the id of its bound entry; `newView` stores it as the row's
 * tag.
 */
package com.mivorio.dev245803.app290233;

import android.widget.ImageView;
import android.widget.TextView;

public final class EntryViewHolder
{
	TextView titleView = null;
	TextView descriptionView = null;
	TextView dateView = null;
	ImageView thumbnailView = null;
	int entryId = 0;

	protected EntryViewHolder()
	{
	}

}
