/*
 * A ViewPager that lets an ExtendedWebView decide horizontal scrolling: if the web view can still
 * scroll against the drag delta, the pager yields; other views get the default check.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager {

	public WebViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ExtendedWebView)
        {
            return ((ExtendedWebView) v).canScrollInDirection(-dx);
        }
        
        return super.canScroll(v, checkV, dx, x, y);
	}
}
