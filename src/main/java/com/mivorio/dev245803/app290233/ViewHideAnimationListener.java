/*
 * Animation listener that takes the view out of layout once its animation ends, so an exit
 * animation plays fully before the view disappears.
 */
package com.mivorio.dev245803.app290233;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view (GONE) when its animation ends.
 */
class ViewHideAnimationListener implements Animation.AnimationListener {
    private final View view;

    ViewHideAnimationListener(View view) {
        this.view = view;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Start and repeat need no action; only the end changes the visibility.
     */
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }
}
