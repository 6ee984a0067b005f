/*
 * The actions that PlayerHelper.canPerform checks against the player's tracked state.
 */
package com.mivorio.dev245803.app290233;

/**
 * The calls on a {@link PlayerHelper} that are only allowed in some of the player's states.
 */
enum PlayerAction {
    START,
    PAUSE,
    STOP,
    SEEK_TO,
    GET_POSITION
}
