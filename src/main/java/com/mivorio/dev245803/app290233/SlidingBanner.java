/*
 * Base class for a banner view that subclasses define through a layout, a container id, an enabled
 * flag and a bindView step that fills the inflated view. attachToActivity inflates the banner into
 * a ViewStub in the activity with a minimum height of 50dp. It hides the banner when it is
 * unavailable or fails to bind. showInGroup instead adds a new banner to a given container and,
 * with animations on, slides it up or down out of place 20 seconds later. The activity hooks do
 * nothing here and are for subclasses to override.
 */
package com.mivorio.dev245803.app290233;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class SlidingBanner {
    BannerHost host = null;
    boolean attached = false;

    protected abstract boolean bindView(View view);

    protected abstract int getContainerId();

    protected abstract int getLayoutId();

    protected abstract boolean isEnabled();

    protected void onAttachedToActivity(Activity activity) {
    }

    protected void onResumeActivity(Activity activity) {
    }

    protected void onPauseActivity(Activity activity) {
    }

    /**
     * Returns null when disabled, when no inflater is given, or when inflation yields null.
     * bindView's result is ignored here, unlike in attachToActivity.
     */
    public View createView(LayoutInflater inflater) {
        int resId = getLayoutId();
        View v = null;
        if (isEnabled() && inflater != null && (v = inflater.inflate(resId, null)) != null) {
            bindView(v);
        }
        return v;
    }

    public boolean attachToActivity(Activity activity) {
        View adView;
        boolean success = false;
        if (isEnabled() && activity != null) {
            // The container id has to name a ViewStub, because any other view type makes this cast
            // throw ClassCastException.
            ViewStub containerStub = (ViewStub) activity.findViewById(getContainerId());
            if (!(activity == null || containerStub == null)) {
                success = false;
                if (BannerAvailability.isAvailable(activity)) {
                    // 50dp expressed in pixels
                    int minHeight = (int) ((activity != null ? activity.getResources().getDisplayMetrics().density : 1.0f) * 50.0f + 0.5f);
                    containerStub.setLayoutResource(getLayoutId());
                    // An inflated id of View.NO_ID keeps the inflated view's own id.
                    containerStub.setInflatedId(View.NO_ID);
                    // ViewStub.inflate replaces the stub in its parent with the layout and can be
                    // done only once per stub.
                    adView = containerStub.inflate();
                    if (adView != null) {
                        if (minHeight > 0) {
                            adView.setMinimumHeight(minHeight);
                        }
                        success = bindView(adView);
                    }
                }
                // After inflation the stub forwards setVisibility to the inflated view, so a
                // failed bind hides the banner itself.
                if (!success) {
                    // GONE, so an unavailable or unbound banner takes no space.
                    containerStub.setVisibility(View.GONE);
                }
            }
        }
        return success;
    }

    public boolean showInGroup(Activity activity, ViewGroup container, SlideDirection direction) {
        boolean success = false;
        if (!(activity == null || container == null)) {
            View v = createView(activity.getLayoutInflater());
            if (v != null) {
                success = true;
                container.addView(v);
                TranslateAnimation ta;
                // NONE leaves the banner in place with no timer, and so do UP and DOWN when
                // animations are off.
                switch (direction) {
                    case UP:
                        if (AnimationPrefs.areAnimationsEnabled(activity)) {
                            Handler handler = new Handler();
                            // RELATIVE_TO_SELF: the view moves one full height upward
                            // over 500 ms.
                            ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                            ta.setDuration(500);
                            ta.setInterpolator(new AccelerateInterpolator(1.0f));
                            ta.setAnimationListener(new ViewHideAnimationListener(v));
                            // The slide is only scheduled here: a Handler on this thread starts it
                            // through ViewAnimationStarter 20000 ms after the banner is added.
                            handler.postDelayed(new ViewAnimationStarter(v, ta), 20000);
                            break;
                        }
                        break;
                    case DOWN:
                        if (AnimationPrefs.areAnimationsEnabled(activity)) {
                            Handler handler = new Handler();
                            // Mirrors UP with 1.0 instead of -1.0, moving the view one full height
                            // downward.
                            ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                            ta.setDuration(500);
                            ta.setInterpolator(new AccelerateInterpolator(1.0f));
                            ta.setAnimationListener(new ViewHideAnimationListener(v));
                            handler.postDelayed(new ViewAnimationStarter(v, ta), 20000);
                            break;
                        }
                        break;
                }
            }
        }
        return success;
    }
}
