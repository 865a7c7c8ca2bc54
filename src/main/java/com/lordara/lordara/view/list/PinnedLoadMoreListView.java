/*
 * A pinned-section list that can add a footer StatusView and ask for the next page when scrolled
 * to the bottom. Load-more stays off until setDoMoreEnable(true) builds the footer and registers
 * this view as its own scroll listener. From then on, onScroll calls doMore, which shows the
 * loading state and notifies the OnLoadMoreListener. Callers end each load with doneMore,
 * doneNoData or doneError, and the last two switch load-more off again. An optional PtrFrameLayout
 * blocks loading while a pull refresh runs, and an outside scroll listener gets every forwarded
 * event.
 */
package com.lordara.lordara.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.lordara.lordara.helper.contact.PinnedSectionListView;
import com.lordara.lordara.listener.OnLoadMoreListener;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class PinnedLoadMoreListView extends PinnedSectionListView implements
		AbsListView.OnScrollListener {
	private StatusView moreView;
	private OnLoadMoreListener onMoreListener;
	/**
	 * Gets every scroll callback first, because setOnScrollListener is taken by this view itself.
	 */
	private AbsListView.OnScrollListener myScrollListener;
	private PtrFrameLayout refreshFrame;

	public PtrFrameLayout getRefreshFrame() {
		return refreshFrame;
	}

	public void setRefreshFrame(PtrFrameLayout refreshFrame) {
		this.refreshFrame = refreshFrame;
	}

	public void setMyScrollListener(AbsListView.OnScrollListener myScrollListener) {
		this.myScrollListener = myScrollListener;
	}

	/**
	 * Still false when the constructors read it, so no footer exists until setDoMoreEnable(true);
	 * every method that uses moreView needs that call first.
	 */
	private boolean enableDoMore = false;

	public PinnedLoadMoreListView(Context context) {
		super(context, null);
		if (enableDoMore) {
			initThis(context);
		}
	}

	public PinnedLoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (enableDoMore) {
			initThis(context);
		}
	}

	private void initThis(Context context) {
		moreView = new StatusView(context);
		moreView.setStatusStrings("网络错误", "没有更多了", "正在加载...");

		// Marked not selectable, so taps on the footer are not item clicks.
		addFooterView(moreView, null, false);
		setOnScrollListener(this);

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

	public void setDoMoreEnable(boolean doMoreWhenBottom) {
		enableDoMore = doMoreWhenBottom;
		if (!doMoreWhenBottom && moreView != null) {
			removeFooterView(moreView);
		} else if (doMoreWhenBottom && moreView == null) {
			initThis(getContext());
		} else if (doMoreWhenBottom) {
			// Removing and then adding puts the footer after any footers added since.
			removeFooterView(moreView);
			addFooterView(moreView, null, false);
		}
	}

	@Override
	public void onScroll(AbsListView l, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (myScrollListener != null) {
			myScrollListener.onScroll(l, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}

		// Fires when the last item, footer included, is on screen: for example, first 10 plus 5
		// visible equals 15 total. The refreshing check stops repeated calls while scroll events
		// keep arriving.
		if (totalItemCount > 1
				&& firstVisibleItem + visibleItemCount == totalItemCount
				&& (refreshFrame == null || !refreshFrame.isRefreshing())
				&& enableDoMore && onMoreListener != null
				&& moreView.getRefreshStatus() != StatusView.RefreshStatus.refreshing) {
			// 加载更多
			doMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView lv, int scrollState) {
		if (myScrollListener != null) {
			myScrollListener.onScrollStateChanged(lv, scrollState);
		}

		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			if (lv.getLastVisiblePosition() == lv.getCount() - 1) {}
			if (lv.getFirstVisiblePosition() == 0) {}
			break;
		default:
			break;
		}
	}

	public void doMoreUI() {
		moreView.setRefreshStatus(StatusView.RefreshStatus.refreshing);
	}

	public void doMore() {
		moreView.setRefreshStatus(StatusView.RefreshStatus.refreshing);
		if (onMoreListener != null) onMoreListener.onLoadMore();
	}

	public void doneMore() {
		moreView.setRefreshStatus(StatusView.RefreshStatus.none);
	}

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
