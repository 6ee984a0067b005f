/*
 * Implemented by a list whose empty view can be set through either of two entry points.
 */
package com.mivorio.dev245803.app290233;

import android.view.View;

/**
 * A list whose public setEmptyView is taken over by its container; setEmptyViewInternal reaches
 * the list's own empty view.
 */
interface EmptyViewSupport {
    void setEmptyViewInternal(View emptyView);

    void setEmptyView(View emptyView);
}
