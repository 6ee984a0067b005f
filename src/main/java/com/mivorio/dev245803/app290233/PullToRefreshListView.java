/*
 * Wraps an inner list that has one non-selectable header row, and watches the touches above it.
 * onInterceptTouchEvent takes over a downward drag that starts with the list at its top.
 * onTouchEvent then grows the header by half the drag, and a release past releaseDistance switches
 * to the refreshing state and calls the listener. refreshing and pulling are the shared state: no
 * new pull starts while refreshing, and the owner must call onRefreshComplete to hide the header.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that refreshes when it is pulled down from its top. Its one header row shows how far
 * it has been pulled, then the refreshing state until onRefreshComplete() is called.
 */
public class PullToRefreshListView extends LinearLayout {

    /**
     * Told when a pull has been released far enough.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final PullToRefreshInnerListView list;
    private final View header;
    private final View progress;
    private final TextView text;
    /**
     * The system touch slop; a drag no longer than this stays with the list as a scroll.
     */
    private final int touchSlop;
    // pull distance, in pixels, past which a release refreshes
    private final int releaseDistance;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing = false;
    private boolean pulling = false;
    private float downY;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 density-independent pixels: 120 pixels at density 2.0.
        releaseDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
        // The inner list gets this view's XML attributes, so list attributes set in layout apply
        // to it.
        list = new PullToRefreshInnerListView(this, context, attrs);
        // The list must not share this view's id, or their saved states would collide.
        list.setId(android.R.id.list);
        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, list, false);
        progress = header.findViewById(R.id.pull_to_refresh_progress);
        text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        // Added as not selectable, so the header cannot be clicked or focused like a row.
        list.addHeaderView(header, null, false);
        addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The header starts collapsed, taking no space.
        showPull(0);
    }

    public final ListView getRefreshableView() {
        return list;
    }

    public final void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /**
     * Shows the refreshing state; the listener is not called.
     */
    public final void setRefreshing() {
        refreshing = true;
        pulling = false;
        // Drops any pull padding left from the gesture.
        header.setPadding(0, 0, 0, 0);
        progress.setVisibility(VISIBLE);
        text.setVisibility(VISIBLE);
        text.setText(R.string.pull_to_refresh_refreshing_label);
    }

    /**
     * Ends the refreshing state and hides the header again.
     */
    public final void onRefreshComplete() {
        refreshing = false;
        showPull(0);
    }

    public final void setEmptyView(View emptyView) {
        list.setEmptyViewInternal(emptyView);
    }

    /**
     * Shows the header for a pull of the given distance; at 0 it takes no space.
     */
    private void showPull(int distance) {
        progress.setVisibility(GONE);
        text.setVisibility(distance > 0 ? VISIBLE : GONE);
        text.setText(distance >= releaseDistance ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
        // Padding grows only past releaseDistance. With releaseDistance 120, a distance of 150
        // gives 30 pixels and anything up to 120 gives none.
        header.setPadding(0, Math.max(0, distance - releaseDistance), 0, 0);
    }

    /**
     * True when the list shows its first row from the top, so a downward drag is a pull.
     */
    private boolean isAtTop() {
        if (list.getFirstVisiblePosition() != 0) {
            return false;
        }
        View first = list.getChildAt(0);
        // The first row counts as at the top when its top is not above the list padding; a list
        // with no child yet also counts as at the top.
        return first == null || first.getTop() >= list.getPaddingTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The pull distance is measured from this point for the rest of the gesture.
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move larger than the slop, while not refreshing and at the top,
                // becomes a pull; upward moves stay with the list.
                if (!refreshing && event.getY() - downY > touchSlop && isAtTop()) {
                    pulling = true;
                }
                break;
            default:
                break;
        }
        // Returning true takes the gesture from the list, which then gets ACTION_CANCEL, and later
        // events come to onTouchEvent.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) {
            // Not consumed, so touches that are not part of a pull fall through.
            return false;
        }
        // Half the finger's travel, so the header follows with some resistance.
        int distance = (int) ((event.getY() - downY) / 2);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                showPull(distance);
                return true;
            case MotionEvent.ACTION_UP:
                pulling = false;
                // With releaseDistance 120, the finger must travel 240 pixels from downY; without
                // a listener even a long pull snaps back.
                if (distance >= releaseDistance && onRefreshListener != null) {
                    setRefreshing();
                    // The refreshing state is shown before the listener runs, so the listener can
                    // call onRefreshComplete at once.
                    onRefreshListener.onRefresh();
                } else {
                    showPull(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture collapses the header without refreshing.
                pulling = false;
                showPull(0);
                return true;
            default:
                return true;
        }
    }
}
