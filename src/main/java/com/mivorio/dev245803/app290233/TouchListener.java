/*
 * Applies a pinch to the view: onScaleBegin stores the current scale in the view's startScale, and
 * each onScale multiplies that stored scale by the factor. onScaleBegin must come first, or
 * onScale builds on the scale saved by an earlier pinch.
 */
package com.mivorio.dev245803.app290233;

/**
 * Zooms an ImageViewTouch as a pinch goes on, from the scale it had when the pinch began.
 */
class TouchListener {
    private final ImageViewTouch view;

    TouchListener(ImageViewTouch view) {
        this.view = view;
    }

    /**
     * A pinch starts from the scale the view has now.
     */
    void onScaleBegin() {
        view.startScale = view.getScale();
    }

    /**
     * factor is the pinch's span over its span when it began; the focus stays in place.
     */
    void onScale(float factor, float focusX, float focusY) {
        // With startScale 2 and factor 1.5 this zooms to 3, whatever scale intermediate steps
        // reached.
        view.zoomTo(view.startScale * factor, focusX, focusY);
    }
}
