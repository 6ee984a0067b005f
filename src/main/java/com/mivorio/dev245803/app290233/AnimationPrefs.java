/*
 * Reads the system transition animation scale to tell callers whether animations should run.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.provider.Settings;

public final class AnimationPrefs {
    /**
     * False when the system's transition animation scale is set to off.
     */
    public static boolean areAnimationsEnabled(Context context) {
        // A missing setting counts as 1 and so as enabled; any nonzero scale, such as 0.5, counts
        // as on.
        return Settings.System.getFloat(context.getContentResolver(), Settings.System.TRANSITION_ANIMATION_SCALE, 1f) != 0f;
    }
}
