/*
 * Maps each SlideDirection ordinal to a fixed case number (DOWN 1, UP 2, NONE 3) for switches over
 * that enum. Each entry sits in its own try, so a missing constant leaves its slot at 0 instead of
 * failing the class.
 */
package com.mivorio.dev245803.app290233;

final class SlideDirectionSwitchMap {
    static final int[] SWITCH_MAP_SLIDE_DIRECTION = new int[SlideDirection.values().length];

    static {
        try {
            SWITCH_MAP_SLIDE_DIRECTION[SlideDirection.DOWN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            SWITCH_MAP_SLIDE_DIRECTION[SlideDirection.UP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            SWITCH_MAP_SLIDE_DIRECTION[SlideDirection.NONE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
