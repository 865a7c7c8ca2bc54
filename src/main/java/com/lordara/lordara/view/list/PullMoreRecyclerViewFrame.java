/*
 * Pull-to-refresh frame that wraps a LoadMoreRecyclerView created in code. Both constructors add
 * it as a child, hand it this frame through setRefreshFrame and install an OutingListHeader.
 */
package com.lordara.lordara.view.list;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class PullMoreRecyclerViewFrame extends PtrFrameLayout {
	private LoadMoreRecyclerView mLoadMoreRecyclerView;
	
	public PullMoreRecyclerViewFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	} 

	public PullMoreRecyclerViewFrame(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) { 
		mLoadMoreRecyclerView = new LoadMoreRecyclerView(context);
		addView(mLoadMoreRecyclerView);
		mLoadMoreRecyclerView.setRefreshFrame(this);
		
		// Set as the header view and added as a UI handler, so the header both draws and reacts to
		// refresh progress.
		OutingListHeader mPtrClassicHeader = new OutingListHeader(getContext());
		this.setHeaderView(mPtrClassicHeader);
		this.addPtrUIHandler(mPtrClassicHeader);
	}

	public LoadMoreRecyclerView getLoadMoreRecyclerView() {
		return mLoadMoreRecyclerView;
	}
	
}
