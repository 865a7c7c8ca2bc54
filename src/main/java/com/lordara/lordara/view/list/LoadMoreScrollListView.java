/*
 * Adds a load-more footer to ScrollListView. Load-more starts off, so the first
 * setDoMoreEnable(true) is what adds the footer and registers this list as its own scroll
 * listener. From then on, when the last item, footer included, becomes visible, the footer
 * switches to refreshing and the OnLoadMoreListener is called. This is skipped while a
 * pull-to-refresh frame is refreshing or a load is running. An optional external scroll listener
 * receives each event first, and doneNoData and doneError disable further loads.
 */
package com.lordara.lordara.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.lordara.lordara.listener.OnLoadMoreListener;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class LoadMoreScrollListView extends ScrollListView implements
		OnScrollListener {

	private OnLoadMoreListener onMoreListener;
	private StatusView moreView;
	/**
	 * Starts false, so the constructors skip initThis and moreView stays null until
	 * setDoMoreEnable(true).
	 */
	private boolean enableDoMore = false;

	private PtrFrameLayout refreshFrame;

	public PtrFrameLayout getRefreshFrame() {
		return refreshFrame;
	}

	public void setRefreshFrame(PtrFrameLayout refreshFrame) {
		this.refreshFrame = refreshFrame;
	}

	private OnScrollListener myScrollListener;

	public void setMyScrollListener(OnScrollListener onScrollListener) {
		myScrollListener = onScrollListener;
	}

	public LoadMoreScrollListView(Context context) {
		super(context);
		if (enableDoMore) {
			initThis(context);
		}
	}

	public LoadMoreScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (enableDoMore) {
			initThis(context);
		}
	}

	private void initThis(Context context) {
		moreView = new StatusView(context);
		moreView.setStatusStrings("网络错误", "没有更多了", "正在加载...");
		// Added as a non-selectable footer. It is counted in totalItemCount and getCount, which
		// the bottom check uses.
		this.addFooterView(moreView, null, false);
		// The list becomes its own scroll listener only at this point, so before load-more is
		// enabled myScrollListener receives no events.
		this.setOnScrollListener(this);
		doneMore();
	}

	public OnLoadMoreListener getOnMoreListener() {
		return onMoreListener;
	}

	public void setOnMoreListener(OnLoadMoreListener onMoreListener) {
		this.onMoreListener = onMoreListener;
	}

	public boolean isDoMoreEnable() {
		return enableDoMore;
	}

	/**
	 * Disabling removes the footer but keeps moreView, so a later enable only sets the flag and
	 * neither adds the footer back nor registers the listener again.
	 */
	public void setDoMoreEnable(boolean doMoreWhenBottom) {
		this.enableDoMore = doMoreWhenBottom;
		if (!doMoreWhenBottom && this.moreView != null) {
			this.removeFooterView(moreView);
		} else if (doMoreWhenBottom && this.moreView == null) {
			initThis(this.getContext());
		}
	}

	@Override
	public void onScroll(AbsListView l, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		if (myScrollListener != null) {
			myScrollListener.onScroll(l, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
		// Requiring more than one item ignores a list that holds only the footer. For example,
		// first visible 3 plus 5 visible equals a total of 8, so the last row, footer included, is
		// on screen.
		if (totalItemCount > 1
				&& firstVisibleItem + visibleItemCount == totalItemCount) {
			if (refreshFrame == null || !refreshFrame.isRefreshing()) {
				if (enableDoMore && onMoreListener != null) {
					// While the footer is already refreshing, repeated onScroll calls do not start
					// another load.
					if (moreView.getRefreshStatus() != StatusView.RefreshStatus.refreshing) {
						doMore();
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView lv, int scrollState) {
		if (myScrollListener != null) {
			myScrollListener.onScrollStateChanged(lv, scrollState);
		}
		switch (scrollState) {
			// 当不滚动时
			case OnScrollListener.SCROLL_STATE_IDLE:
				// 判断滚动到底部
				if (lv.getLastVisiblePosition() == (lv.getCount() - 1)) {

				}
				// 判断滚动到顶部
				if (lv.getFirstVisiblePosition() == 0) {

				}
				break;
		}
	}

	public void doMoreUI() {
		moreView.setRefreshStatus(StatusView.RefreshStatus.refreshing);
	}

	public void doMore() {
		moreView.setRefreshStatus(StatusView.RefreshStatus.refreshing);
		if (onMoreListener != null) {
			onMoreListener.onLoadMore();
		}
	}

	public void doneMore() {
		moreView.setRefreshStatus(StatusView.RefreshStatus.none);
	}

	/**
	 * Always shows nodata, with no item-count threshold, unlike the other load-more views.
	 */
	public void doneNoData() {
		moreView.setRefreshStatus(StatusView.RefreshStatus.nodata);
		enableDoMore = false;
	}

	public void doneError() {
		moreView.setRefreshStatus(StatusView.RefreshStatus.error);
		enableDoMore = false;
	}

	public StatusView.RefreshStatus getMoreStatus() {
		return moreView.getRefreshStatus();
	}

	public View getMoreView() {
		return moreView;
	}
}
