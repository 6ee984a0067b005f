/*
 * Runs an action over and over on the Handler of the thread that built it, every intervalMillis
 * (500 by default), with the first run one interval after start. RepeatTick posts itself again
 * after each run, and stop removes the pending tick.
 */
package com.mivorio.dev245803.app290233;

import android.os.Handler;

public final class DelayedRepeater {
    private boolean scheduled;
    Runnable action;
    Handler handler;
    int intervalMillis = 500;
    Runnable tickRunnable;

    public DelayedRepeater(Runnable tickAction) {
        if (tickAction != null) {
            this.action = tickAction;
            this.tickRunnable = new RepeatTick(this);
        }
        // new Handler() binds to the creating thread's Looper, so the repeater has to be built on
        // a thread that has one.
        this.handler = new Handler();
    }

    public final void start() {
        // scheduled keeps a second start from queuing a parallel chain of ticks.
        if (!this.scheduled) {
            this.handler.postDelayed(this.tickRunnable, this.intervalMillis);
            this.scheduled = true;
        }
    }

    public final void stop() {
        this.handler.removeCallbacks(this.tickRunnable);
        this.scheduled = false;
    }
}
