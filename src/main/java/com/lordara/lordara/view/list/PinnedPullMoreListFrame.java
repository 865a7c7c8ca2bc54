/*
 * Pull-to-refresh frame with the classic header that creates a PinnedLoadMoreListView as its child
 * and hands itself to that list, so the list skips load-more while this frame is refreshing.
 */
package com.lordara.lordara.view.list;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

public class PinnedPullMoreListFrame extends PtrClassicFrameLayout {
	private PinnedLoadMoreListView mListView;

	public PinnedPullMoreListFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PinnedPullMoreListFrame(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		mListView = new PinnedLoadMoreListView(context);
		addView(mListView);
		mListView.setRefreshFrame(this);
	}

	public PinnedLoadMoreListView getListView() {
		return mListView;
	}
}
