/*
 * One tick of a DelayedRepeater: it runs the action and then posts itself again with the current
 * interval, so a change to intervalMillis applies from the next tick. A null action ends the
 * chain.
 */
package com.mivorio.dev245803.app290233;

final class RepeatTick implements Runnable {
    final DelayedRepeater repeater;

    RepeatTick(DelayedRepeater repeater) {
        this.repeater = repeater;
    }

    @Override
    public final void run() {
        if (this.repeater.action != null) {
            this.repeater.action.run();
            this.repeater.handler.postDelayed(this.repeater.tickRunnable, this.repeater.intervalMillis);
        }
    }
}
