/*
 * Pull-to-refresh frame that creates a LoadMoreScollView as its child, passes itself in through
 * setRefreshFrame and installs an OutingListHeader.
 */
package com.lordara.lordara.view.list;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class PullMoreGridFrame extends PtrFrameLayout {
	private LoadMoreScollView mGridView;

	public PullMoreGridFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PullMoreGridFrame(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		mGridView = new LoadMoreScollView(context);
		addView(mGridView);
		mGridView.setRefreshFrame(this);
		
		OutingListHeader mPtrClassicHeader = new OutingListHeader(getContext());
		// The header is both the drawn header view and a UI handler, so it gets the frame's pull
		// and refresh callbacks.
		this.setHeaderView(mPtrClassicHeader);
		this.addPtrUIHandler(mPtrClassicHeader);
	}

	public LoadMoreScollView getGridView() {
		return mGridView;
	}
}
