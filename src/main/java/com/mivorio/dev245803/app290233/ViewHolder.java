/*
 * Holds one dashboard row's title, subtitle and thumbnail views so getView need not look them up
 * again.
 */
package com.mivorio.dev245803.app290233;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {
    int position = 0;
    TextView subtitleView = null;
    ImageView thumbnailView = null;
    TextView titleView = null;

    ViewHolder() {
    }
}
