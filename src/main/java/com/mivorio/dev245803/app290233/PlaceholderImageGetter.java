/*
 * Gives the shared transparent placeholder for every inline image in entry titles, so
 * `Html.fromHtml` never loads a real image.
 */
package com.mivorio.dev245803.app290233;

import android.graphics.drawable.Drawable;
import android.text.Html;

final class PlaceholderImageGetter implements Html.ImageGetter
{

    PlaceholderImageGetter()
    {
    }

    public final Drawable getDrawable(String source)
    {
        return RssEntryAdapter.placeholderDrawable;
    }
}
