package com.mivorio.dev245803.app290233;

public final class Easing {
    /**
     * Cubic ease-out from 0 to c over duration d: t = 0.5, d = 1, c = 1 gives 0.875.
     */
    public static float easeOutCubic(float t, float c, float d) {
        float t2 = t / d - 1.0f;
        return (c * ((t2 * (t2 * t2)) + 1.0f)) + 0.0f;
    }
}
