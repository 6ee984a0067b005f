/*
 * Mirrors the platform player's state machine in one field. Each overridden call sets the state
 * only after the platform call returns, so a call that throws leaves the state unchanged. The
 * player's own callbacks set PREPARED, COMPLETED and ERROR. The helper stays the platform's
 * registered listener and forwards each callback to the listener the owner set through the
 * overridden setters.
 */
package com.mivorio.dev245803.app290233;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that knows its own state, so that its owner can ask which calls the state allows
 * ({@link #canPerform}) instead of getting an IllegalStateException.
 */
class PlayerHelper extends MediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum State {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END
    }

    private State state = State.IDLE;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    PlayerHelper() {
        // These super calls are the only place that reaches the platform setters, so the overrides
        // below can store the owner's listeners without unhooking the state tracking.
        super.setOnPreparedListener(this);
        super.setOnCompletionListener(this);
        super.setOnErrorListener(this);
    }

    /** True when the player's state allows the action. */
    boolean canPerform(PlayerAction action) {
        // The allowed states follow the platform player's rules: for example, START is allowed
        // after completion to play again, and STOP is also allowed when already STOPPED.
        switch (action) {
            case START:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.COMPLETED;
            case PAUSE:
                return state == State.STARTED || state == State.PAUSED;
            case STOP:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.STOPPED || state == State.COMPLETED;
            case SEEK_TO:
            case GET_POSITION:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.COMPLETED;
            default:
                return false;
        }
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        state = State.INITIALIZED;
    }

    /** Sets an asset as the data source; the descriptor is closed afterwards. */
    @Override
    public void setDataSource(AssetFileDescriptor afd) throws IOException {
        try {
            super.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            state = State.INITIALIZED;
        } finally {
            // The descriptor is closed even when setDataSource throws, and the state then stays as
            // it was.
            afd.close();
        }
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        // PREPARING is set once the request is sent; onPrepared moves the state to PREPARED later.
        state = State.PREPARING;
    }

    @Override
    public void start() {
        super.start();
        state = State.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        state = State.PAUSED;
    }

    @Override
    public void stop() {
        super.stop();
        state = State.STOPPED;
    }

    @Override
    public void reset() {
        super.reset();
        state = State.IDLE;
    }

    @Override
    public void release() {
        super.release();
        state = State.END;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The state changes before the owner is told, so canPerform already allows START inside
        // the owner's callback.
        state = State.PREPARED;
        if (preparedListener != null) {
            preparedListener.onPrepared(player);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // An error the listener did not handle ends in a completion too; that keeps ERROR.
        if (state != State.ERROR) {
            state = State.COMPLETED;
        }
        if (completionListener != null) {
            completionListener.onCompletion(player);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        state = State.ERROR;
        // The owner's answer decides whether the error counts as handled; with no listener the
        // answer is false.
        return errorListener != null && errorListener.onError(player, what, extra);
    }
}
