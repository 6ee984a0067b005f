/*
 * Wraps a view and an animation in a Runnable so the animation can start later, for instance when
 * posted to a handler or view.
 */
package com.mivorio.dev245803.app290233;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts the animation on the view when run.
 */
class ViewAnimationStarter implements Runnable {
    private final View view;
    private final Animation animation;

    ViewAnimationStarter(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    public void run() {
        view.startAnimation(animation);
    }
}
