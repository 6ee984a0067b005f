/*
 * List adapter for a dashboard whose rows come from the activity_titles and activity_subtitles
 * string arrays, one row per title. Each row is inflated once, and its title, subtitle and
 * thumbnail views are kept in a ViewHolder tag for reuse. Thumbnails come from a ThumbnailLoader:
 * a cached drawable is shown at once. Otherwise the image is cleared and a request is queued for
 * the loader's thread, which getView starts or restarts as needed. release recycles the typed
 * array if set and shuts the loader down.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DashboardAdapter extends BaseAdapter {
    private final Context context;
    private int highlightColor;
    protected final LayoutInflater inflater;
    /**
     * Created only when the context supplies Resources.
     */
    private ThumbnailLoader imageLoader = null;
    private Bitmap placeholderBitmap = null;
    /**
     * Row layout and child view ids are protected so a subclass can set its own row design before
     * rows are inflated.
     */
    protected int rowLayout;
    protected int subtitleId;
    private String[] subtitles;
    private TypedArray typedArray;
    protected int thumbnailId;
    protected int titleId;
    private String[] titles;

    public DashboardAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.rowLayout = R.layout.mivorio_dashboard_list_row;
        this.thumbnailId = R.id.dashboard_thumbnail;
        this.titleId = R.id.dashboard_title;
        this.subtitleId = R.id.dashboard_subtitle;
        Resources res = context.getResources();
        if (res != null) {
            this.titles = res.getStringArray(R.array.activity_titles);
            this.subtitles = res.getStringArray(R.array.activity_subtitles);
            this.imageLoader = new ThumbnailLoader(new DashboardIconSource(context), context);
            try {
                // getColor may throw NotFoundException. That case and missing Resources both fall
                // back to the same fixed color constant.
                this.highlightColor = res.getColor(R.color.secondary_color);
                return;
            } catch (Resources.NotFoundException e) {
                this.highlightColor = -16743231;
                return;
            }
        }
        this.highlightColor = -16743231;
    }

    public final void release() {
        if (this.typedArray != null) {
            this.typedArray.recycle();
        }
        if (this.imageLoader != null) {
            this.imageLoader.shutdown();
        }
    }

    /**
     * Passes fresh Resources to the loader. It does nothing when the context, the loader or the
     * Resources is missing.
     */
    public final void refreshResources(Context context) {
        if (!(context == null || this.imageLoader == null)) {
            Resources res = context.getResources();
            if (res != null) {
                this.imageLoader.setResources(res);
            }
        }
    }

    @Override
    public int getCount() {
        // The title array sets the row count. The subtitle array is read at the same position, so
        // it needs at least as many entries.
        return this.titles.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows have no backing object, and getItemId returns the position itself, which is what
        // hasStableIds reports as stable.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = this.inflater.inflate(this.rowLayout, parent, false);
            if (view != null) {
                holder = new ViewHolder();
                holder.titleView = (TextView) view.findViewById(this.titleId);
                holder.subtitleView = (TextView) view.findViewById(this.subtitleId);
                holder.thumbnailView = (ImageView) view.findViewById(this.thumbnailId);
                view.setTag(holder);
            }
        }
        if (view != null) {
            holder = (ViewHolder) view.getTag();
            if (holder != null) {
                if (holder.thumbnailView != null) {
                    ThumbnailRequest request = new ThumbnailRequest(holder.thumbnailView, position);
                    // The position tag ties the pending thumbnail to this row and is cleared once
                    // a cached drawable is shown.
                    holder.thumbnailView.setTag(Integer.valueOf(position));
                    ThumbnailLoader imageLoader = this.imageLoader;
                    Drawable drawable = null;
                    if (imageLoader.cache.contains(position)) {
                        drawable = imageLoader.cache.get(position);
                    }
                    if (drawable == null) {
                        // queue the thumbnail and make sure the loader thread is running
                        QueuedThumbnail bundle = new QueuedThumbnail(imageLoader, (byte) 0);
                        bundle.position = position;
                        bundle.request = request;
                        imageLoader.queue.add(bundle);
                        // A Thread can be started only once, so a finished loader thread is
                        // replaced by a new Thread around the same worker. A thread that is still
                        // running is left alone.
                        if (imageLoader.thread.getState() == Thread.State.NEW) {
                            imageLoader.thread.start();
                        } else if (imageLoader.thread.getState() == Thread.State.TERMINATED) {
                            imageLoader.thread = new Thread(imageLoader.worker);
                            imageLoader.thread.start();
                        }
                    }
                    if (drawable != null) {
                        holder.thumbnailView.setImageDrawable(drawable);
                        holder.thumbnailView.setTag(null);
                    } else {
                        // Clearing the image keeps a recycled row from showing the previous row's
                        // thumbnail while its own is pending.
                        holder.thumbnailView.setImageBitmap(null);
                    }
                }
                String subtitle;
                if (holder.subtitleView != null) {
                    subtitle = this.subtitles[position];
                    holder.subtitleView.setText(subtitle);
                    // An empty subtitle hides its view (GONE). Visibility is set both ways
                    // because rows are recycled.
                    if (subtitle.equals("")) {
                        holder.subtitleView.setVisibility(View.GONE);
                    } else {
                        holder.subtitleView.setVisibility(View.VISIBLE);
                    }
                }
                if (holder.titleView != null) {
                    holder.titleView.setText(this.titles[position]);
                }
            }
        }
        return view;
    }
}
