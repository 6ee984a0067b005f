/*
 * Bridges the pull-to-refresh callback to the screen: each onRefresh calls the activity's refresh,
 * and the listener keeps no other state.
 */
package com.mivorio.dev245803.app290233;

/**
 * Refreshes the feed of a screen when its list is pulled down.
 */
final class RefreshListener implements PullToRefreshListView.OnRefreshListener {
    private final RSSActivityBase activity;

    RefreshListener(RSSActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.refresh();
    }
}
