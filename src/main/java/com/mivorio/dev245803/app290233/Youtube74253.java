package com.mivorio.dev245803.app290233;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

/**
 * This is a simple activity that shows the contents of an RSS feed.
 * The list can be refreshed by pulling it down.
 */
public class Youtube74253 extends RSSActivityBase implements AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener {

	private boolean showThumbnails = true;
	private boolean showMedia = true;

	// This is the initial default display mode for entries
	LinkAction displayMode = LinkAction.SHOW_RSS_CONTENT;

	// PULL REFRESH
	private PullToRefreshListView pullRefreshList;

	// We should remember the position in the list when this activity is paused
	// and resumed
	private Parcelable savedListState = null;
	
	// If there is a "refresher list header" to add to the list, then we may need to alter the offset of the clicked position
	private int positionOffset = 0; // 0 if no header

	@Override
	protected final LinkAction getDisplayMode() {
		return displayMode;
	}

	@Override
	protected final void setAdapter(RssEntryAdapter adapter) {

		// When either view is missing, the adapter is silently not set.
		if (pullRefreshList != null) {
			ListView view = pullRefreshList.getRefreshableView();

			if (view != null) {
				view.setAdapter(adapter);
			}
		}
	}

	/**
	 * @return The full URL of the feed to retrieve
	 */
	@Override
	protected final String getFeedUrl() {
		return getString(R.string.Youtube74253_rss_feed_url);
	}

	/**
	 * @return True if entries should show thumbnails when displaying a media
	 *         feed
	 */
	@Override
	protected final boolean isShowingThumbnails() {
		return showThumbnails;
	}

	/**
	 * @return True if entries should show details as media, false if classic RSS
	 *         details should be shown.
	 */
	@Override
	protected final boolean isShowingMedia() {
		return showMedia;
	}

	/**
	 * The layout used for the ListView rows: the media row layout unless both
	 * thumbnails and media are turned off.
	 */
	@Override
	protected final int getRowLayout() {
		return !showThumbnails && !showMedia ? R.layout.rss_entry_row : R.layout.rss_media_entry_row;
	}

	/**
	 * Return the list view that will be enclosed by the "pull to refresh"
	 * container.
	 */
	@Override
	protected final ListView getRefreshableListView() {
		ListView lv = null;

		if (pullRefreshList != null) {
			lv = pullRefreshList.getRefreshableView();
		}

		return lv;
	}

	@Override
	protected final void beginRefresh() {
		if (pullRefreshList != null) {
			pullRefreshList.setRefreshing();
		}
	}

	@Override
	protected final void completeRefresh() {
		if (pullRefreshList != null) {
			pullRefreshList.onRefreshComplete();
		}
	}

	@Override
	protected final Class getDetailActivityClass() {
		return RSSClassicContentActivity.class;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Views are looked up before super.onCreate, so pullRefreshList is already set when the
		// base class runs its own setup.
		setContentView(R.layout.rss_list_youtube74253);
		
		// PULL REFRESH
		pullRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		// Decremented without a condition, so after onCreate the offset is -1 even when
		// pullRefreshList is null; list position 1 maps to entry 0.
		positionOffset--;
		if (pullRefreshList != null) {
			
			pullRefreshList.setOnRefreshListener(new RefreshListener(this));
	
			ListView lv = pullRefreshList.getRefreshableView();
	
			if (lv != null) {
	
				ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.list_divider_color));
				lv.setDivider(dw);
				// Must follow setDivider, which resets the height from the drawable, and a
				// ColorDrawable has no intrinsic height; the value is in pixels.
				lv.setDividerHeight(2);
				lv.setOnItemLongClickListener(this);
				lv.setOnItemClickListener(this);
			}
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.rss_list_options_menu, menu);

		// Called after inflating, so items added by the base class follow these.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {


		// Offset may be zero if no header exists
		showEntry(positionOffset + position);
	}
	
	/**
	 * Handle long click on the list by sharing the entry's link
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {

		Intent i = null;
		// With an offset of -1, position 0 gives -1 and is ignored. True is still returned, so the
		// long click is consumed and no regular click follows.
		int realPos = positionOffset + position;
		
		// We may be clicking next to the refresh header or footer
		if (realPos >= 0) {
		
			Cursor c = cursor;
			c.moveToPosition(realPos);
	
			i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
	
			String link = c.getString(c.getColumnIndexOrThrow("link"));
			// An empty link stays empty; otherwise ": " is appended, so "x" becomes "x: ".
			link = (link.equals("") ? link : link + ": ");
	
			// TODO: Get the title, link and decode the HTML text so it can be
			// shared
			i.putExtra(android.content.Intent.EXTRA_TEXT, link);
	
			startActivity(Intent.createChooser(i, getString(R.string.share_using)));
		}
		
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Held until onResume, which applies it to the ListView once.
		savedListState = savedInstanceState.getParcelable("listState");
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		if (savedListState != null) {
			
			if (pullRefreshList != null) {
				pullRefreshList.getRefreshableView().onRestoreInstanceState(savedListState);
			}
			// Cleared so later resumes do not jump back to the old position.
			savedListState = null;
		}
		
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		
		if (pullRefreshList != null) {
			// When pullRefreshList is null, the previously held savedListState, possibly null, is
			// stored instead.
			savedListState = pullRefreshList.getRefreshableView().onSaveInstanceState();
		}
		
		savedInstanceState.putParcelable("listState", savedListState);
	}
}
