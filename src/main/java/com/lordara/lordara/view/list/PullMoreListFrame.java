/*
 * Pull-to-refresh frame that creates a LoadMoreListView as its only child, passes itself in
 * through setRefreshFrame and installs an OutingListHeader.
 */
package com.lordara.lordara.view.list;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class PullMoreListFrame extends PtrFrameLayout {
	private LoadMoreListView mListView;

	public PullMoreListFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PullMoreListFrame(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		mListView = new LoadMoreListView(context);
		addView(mListView);
		mListView.setRefreshFrame(this);
		
		OutingListHeader mPtrClassicHeader = new OutingListHeader(getContext());
		// Registering the header as a UI handler too lets it follow the pull and refresh states it
		// draws.
		this.setHeaderView(mPtrClassicHeader);
		this.addPtrUIHandler(mPtrClassicHeader);
	}

	public LoadMoreListView getListView() {
		return mListView;
	}
}
