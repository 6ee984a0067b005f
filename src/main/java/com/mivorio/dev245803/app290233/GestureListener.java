/*
 * Turns gestures on an ImageViewTouch into zoom and pan calls.
 */
package com.mivorio.dev245803.app290233;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A double tap steps the zoom of an ImageViewTouch (see stepScale); a scroll pans the image.
 */
class GestureListener extends GestureDetector.SimpleOnGestureListener {
    private final ImageViewTouch view;

    GestureListener(ImageViewTouch view) {
        this.view = view;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The zoom animates over 200 ms to the scale that stepScale picks from the current and the
        // maximum scale.
        view.zoomTo(view.stepScale(view.getScale(), view.getMaxZoom()), 200);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scroll distances are the old position minus the new one, so they are negated to move the
        // image with the finger.
        view.panBy(-distanceX, -distanceY);
        return true;
    }
}
