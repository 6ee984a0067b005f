package com.mivorio.dev245803.app290233;

/**
 * The styleable of SlidingPanel's attributes; index 0 is its animation duration.
 */
final class SlidingPanelStyleable {
    static final int[] SlidingPanel = R.styleable.SlidingPanel;
}
