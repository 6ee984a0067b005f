/*
 * Three plain constants with no fields or behaviour.
 */
package com.mivorio.dev245803.app290233;

/**
 * Where SlidingBanner slides its banner out: up, down, or not at all.
 */
public enum SlideDirection {
    UP, DOWN, NONE
}
