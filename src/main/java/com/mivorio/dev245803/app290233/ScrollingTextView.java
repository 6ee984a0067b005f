/*
 * A TextView that always acts as if it holds focus: isFocused answers true, and focus and
 * window-focus losses are dropped, so the superclass sees only gains.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
  public ScrollingTextView(Context context) {
    super(context);
  }
  
  public ScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean isFocused()
  {
    // Returned whatever the real focus is, so TextView logic that checks isFocused treats this
    // view as focused.
    return true;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
  {
      // don't allow losing focus 
	if (focused) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus)
  {
	//Callback for keeping focused
	if (hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}
  }
}
