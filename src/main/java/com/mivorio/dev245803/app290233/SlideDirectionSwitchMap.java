package com.mivorio.dev245803.app290233;

/**
 * Maps SlideDirection ordinals to fixed case numbers. A NoSuchFieldError is swallowed, which
 * leaves that slot at 0.
 */
final class SlideDirectionSwitchMap {
    static final int[] $SwitchMap$com$mivorio$dev245803$app290233$SlideDirection = new int[SlideDirection.values().length];

    static {
        try {
            $SwitchMap$com$mivorio$dev245803$app290233$SlideDirection[SlideDirection.DOWN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev245803$app290233$SlideDirection[SlideDirection.UP.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            $SwitchMap$com$mivorio$dev245803$app290233$SlideDirection[SlideDirection.NONE.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
    }
}
