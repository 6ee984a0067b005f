/*
 * Inner `ListView` of `PullToRefreshListView`. A public `setEmptyView` call goes to the wrapper,
 * and the wrapper sets the list's own empty view through `setEmptyViewInternal`.
 * `getContextMenuInfo` makes the protected `ListView` method public.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;

final class PullToRefreshInnerListView extends ListView implements EmptyViewSupport
{
	public PullToRefreshInnerListView(PullToRefreshListView pullToRefresh, Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.pullToRefresh = pullToRefresh;
	}

    final PullToRefreshListView pullToRefresh;
    
	@Override
	public final void setEmptyViewInternal(View emptyView)
	{
		// Calls `super` directly, since `this.setEmptyView` would go back to the wrapper.
		super.setEmptyView(emptyView);
	}
	
	public final ContextMenu.ContextMenuInfo getContextMenuInfo()
	{
		return super.getContextMenuInfo();
	}

	public final void setEmptyView(View emptyView)
	{
		// Sends the empty view to the wrapper so the wrapper decides where it is placed.
		pullToRefresh.setEmptyView(emptyView);
	}
}
