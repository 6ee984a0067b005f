package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Lets callers check whether the page can still scroll horizontally before treating a swipe as
 * their own.
 */
public class ExtendedWebView extends WebView {
	public ExtendedWebView(Context ctx) {
		super(ctx);
	}

	public ExtendedWebView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	/**
	 * Checks whether the view can scroll horizontally, taking the edges into account.
	 * 
	 * @param direction
	 *            negative to check scrolling left, otherwise scrolling right
	 * @return <code>true</code> if the view can scroll in that direction
	 */
	public final boolean canScrollInDirection(int direction) {
		final int offset = computeHorizontalScrollOffset();
		final int range = computeHorizontalScrollRange()
				- computeHorizontalScrollExtent();
		// A zero range means the content fits the width, so neither direction can scroll.
		if (range == 0)
			return false;
		// The right edge counts as reached at range - 1: with range 500, offset 499 returns false.
		if (direction < 0)
			return offset > 0;
		else
			return offset < range - 1;
	}
	
}
