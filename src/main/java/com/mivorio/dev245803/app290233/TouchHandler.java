/*
 * Base of the zoom gesture handlers: subclasses receive the view's touch events and report
 * gestures to the listener field, which is null until it is assigned from outside.
 */
package com.mivorio.dev245803.app290233;

import android.view.MotionEvent;

/**
 * Turns an ImageViewTouch's touch events into zoom gestures for its listener.
 */
abstract class TouchHandler {
    TouchListener listener;

    /**
     * True while a gesture of this handler is going on.
     */
    abstract boolean isInProgress();

    abstract boolean onTouchEvent(MotionEvent event);
}
