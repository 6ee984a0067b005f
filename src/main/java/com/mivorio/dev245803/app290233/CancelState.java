/*
 * Steps of a cancellable job, from waiting through running to a finished or cancelled end.
 */
package com.mivorio.dev245803.app290233;

/**
 * The course of a cancellable job of {@link PlaylistBuilder} or {@link PlaylistSerializer}.
 */
enum CancelState {
    PENDING,
    RUNNING,
    FINISHED,
    CANCELLED
}
