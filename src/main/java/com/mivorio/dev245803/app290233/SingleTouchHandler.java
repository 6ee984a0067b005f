/*
 * Ignores every touch: onTouchEvent never consumes an event, isInProgress is always false, and the
 * context passed in is unused, so no pinch ever reaches a listener.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Below FROYO there is no ScaleGestureDetector: no pinch, so no gesture is ever in progress.
 */
class SingleTouchHandler extends TouchHandler {
    SingleTouchHandler(Context context) {
    }

    @Override
    boolean isInProgress() {
        return false;
    }

    @Override
    boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
