/*
 * Something that can be started with play and asked whether it is playing.
 */
package com.mivorio.dev245803.app290233;

public interface Playable {
    boolean isPlaying();

    void play();
}
