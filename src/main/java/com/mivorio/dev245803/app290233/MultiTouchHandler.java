/*
 * Passes each touch event to a ScaleGestureDetector and turns its callbacks into the listener's
 * begin and scale calls. The factor is measured against the span at the start of the pinch, not
 * the span of the previous frame.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch zoom through ScaleGestureDetector (FROYO on): hands the listener the span's factor since the
 * pinch began and its focus.
 */
class MultiTouchHandler extends TouchHandler implements ScaleGestureDetector.OnScaleGestureListener {
    private final ScaleGestureDetector detector;
    private float startSpan;

    MultiTouchHandler(Context context) {
        detector = new ScaleGestureDetector(context, this);
        // A double tap steps the zoom (GestureListener), so it does not start a one-finger scale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            detector.setQuickScaleEnabled(false);
    }

    @Override
    boolean isInProgress() {
        return detector.isInProgress();
    }

    @Override
    boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        startSpan = detector.getCurrentSpan();
        if (listener != null)
            listener.onScaleBegin();
        // Returning false when there is no listener makes the detector ignore the rest of the
        // gesture, so onScale never runs with a null listener.
        return listener != null;
    }

    public boolean onScale(ScaleGestureDetector detector) {
        // For example, fingers that started 200 px apart and are now 300 px apart give a factor of
        // 1.5.
        listener.onScale(detector.getCurrentSpan() / startSpan, detector.getFocusX(), detector.getFocusY());
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
