/*
 * Animation listener that holds a SlidingPanel; all three callbacks do nothing, so attaching it
 * has no effect on the panel.
 */
package com.mivorio.dev245803.app290233;

import android.view.animation.Animation;

/**
 * Listens to a SlidingPanel's animation. Nothing attaches it, and the panel keeps its open state to
 * itself, so the callbacks are empty.
 */
class PanelAnimationListener implements Animation.AnimationListener {
    private final SlidingPanel panel;

    PanelAnimationListener(SlidingPanel panel) {
        this.panel = panel;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
    }
}
