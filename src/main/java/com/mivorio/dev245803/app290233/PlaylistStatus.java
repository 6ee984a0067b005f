/*
 * States of a manager's load, expand and save steps, with their success, error and cancel
 * outcomes.
 */
package com.mivorio.dev245803.app290233;

/**
 * What a playlist manager is doing or last did. The managers store the name in their preferences
 * and send it in their broadcasts.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
