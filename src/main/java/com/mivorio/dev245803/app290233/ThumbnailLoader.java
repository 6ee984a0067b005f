/*
 * Loads dashboard icons on a single worker thread: requests wait in a blocking queue, the worker
 * takes each one, fetches its drawable from the icon source or the shared cache, and posts the
 * result to the main thread. The cache is keyed by row position and is reached from both the
 * worker and UI thread, hence its synchronized methods. The thread is created here but not
 * started, and once shutdown interrupts it, it can't be started again.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.ImageView;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Loads dashboard icons on its own thread. DashboardAdapter queues the rows and starts the thread; the worker
 * caches each icon and shows it on the UI thread if its view still waits for that position.
 */
final class ThumbnailLoader {
    /**
     * Shared by the worker, which reads and fills it, and by setResources, which clears it.
     */
    final IconCache cache = new IconCache();
    /**
     * Unbounded; take blocks the worker while it is empty.
     */
    final BlockingQueue<QueuedThumbnail> queue = new LinkedBlockingQueue<QueuedThumbnail>();
    final Runnable worker;
    Thread thread;
    private final DashboardIconSource iconSource;
    /**
     * Bound to the main looper, so views are only touched on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    ThumbnailLoader(DashboardIconSource iconSource, Context context) {
        this.iconSource = iconSource;
        this.worker = new Runnable() {
            @Override
            public void run() {
                try {
                    // The interrupt flag covers an interrupt arriving between items; one arriving
                    // while take waits throws and ends the loop.
                    while (!Thread.currentThread().isInterrupted()) {
                        load(queue.take());
                    }
                } catch (InterruptedException e) {
                    // shutdown() stops the worker
                }
            }
        };
        this.thread = new Thread(this.worker);
    }

    private void load(final QueuedThumbnail queued) {
        final Drawable drawable;
        // contains is checked instead of testing get for null, so a position whose drawable was
        // null is not fetched again.
        if (this.cache.contains(queued.position)) {
            drawable = this.cache.get(queued.position);
        } else {
            drawable = this.iconSource.getDrawable(queued.position);
            this.cache.put(queued.position, drawable);
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ImageView view = queued.request.getView();
                // A view reused for another row carries another tag, so it keeps the icon of that
                // row; the tag must be an Integer for equals to match.
                if (view != null && Integer.valueOf(queued.position).equals(view.getTag())) {
                    view.setImageDrawable(drawable);
                    // Clearing the tag marks the view as served, so a second result for the same
                    // position is not applied.
                    view.setTag(null);
                }
            }
        });
    }

    /**
     * Stops the worker and drops what is still queued.
     */
    void shutdown() {
        // Clearing first drops pending items so the worker does not go on loading them before it
        // sees the interrupt.
        this.queue.clear();
        this.thread.interrupt();
    }

    /**
     * Loads later icons from the given Resources; the cached ones are dropped.
     */
    void setResources(Resources resources) {
        this.iconSource.setResources(resources);
        // Icons made from the old resources are dropped so they are not shown again.
        this.cache.clear();
    }

    /**
     * The icons loaded so far, by position.
     */
    static final class IconCache {
        private final SparseArray<Drawable> drawables = new SparseArray<Drawable>();

        synchronized boolean contains(int position) {
            return this.drawables.indexOfKey(position) >= 0;
        }

        synchronized Drawable get(int position) {
            return this.drawables.get(position);
        }

        synchronized void put(int position, Drawable drawable) {
            this.drawables.put(position, drawable);
        }

        synchronized void clear() {
            this.drawables.clear();
        }
    }
}
