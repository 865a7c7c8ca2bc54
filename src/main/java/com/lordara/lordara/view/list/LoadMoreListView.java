/*
 * List that loads more items when scrolled to its bottom and shows the state in a StatusView
 * footer. It registers itself as its own scroll listener and forwards both callbacks to
 * myScrollListener. onScroll calls the OnLoadMoreListener once the last row is visible and the
 * guards pass. The caller ends each load with doneMore(), doneNoData() or doneError(), and the
 * last two switch loading off until setDoMoreEnable(true).
 */
package com.lordara.lordara.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lordara.lordara.listener.OnLoadMoreListener;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	private OnLoadMoreListener onMoreListener;
	private StatusView moreView;

	private PtrFrameLayout refreshFrame;
	// 是否可用底端加更多
	private boolean enableDoMore = true;
	
	public void setRefreshFrame(PtrFrameLayout refreshFrame) {
		this.refreshFrame = refreshFrame;
	}

	/**
	 * The list's single scroll listener slot holds this view, and calling setOnScrollListener from
	 * outside would replace it and stop loading, so outside code listens through this field
	 * instead.
	 */
	private AbsListView.OnScrollListener myScrollListener;
	public void setMyScrollListener(AbsListView.OnScrollListener myScrollListener) {
		this.myScrollListener = myScrollListener;
	}

	public LoadMoreListView(Context context) {
		super(context);
		setOnScrollListener(this);
		// enableDoMore starts true, so the footer exists from here on and getMoreView() is never
		// null for the screens that style it right after inflating the list.
		if (enableDoMore)
		initThis(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
		if (enableDoMore)
		initThis(context);
	}

	private void initThis(Context context) {
		moreView = new StatusView(context);
		addFooterView(moreView, null, false);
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
		if (!enableDoMore && moreView != null) {
			removeFooterView(moreView);
		}
		if (enableDoMore && moreView == null) {
			initThis(getContext());
		} else if (enableDoMore) {
			removeFooterView(moreView);
			addFooterView(moreView, null, false);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (myScrollListener != null) {
			myScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		// Counts include the headers and the footer, so more than those means rows exist besides
		// them. The end is reached when first + visible equals total, e.g. 5 + 5 == 10.
		if (totalItemCount > getHeaderViewsCount() + 1 && firstVisibleItem + visibleItemCount == totalItemCount) {
			// Skips while pull-to-refresh runs, while loading is off or has no listener, and while
			// a load is running, since onScroll fires repeatedly at the bottom.
			if ((refreshFrame == null || !refreshFrame.isRefreshing()) && enableDoMore && onMoreListener != null && moreView.getRefreshStatus() != StatusView.RefreshStatus.refreshing) {
				doMore();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		if (myScrollListener != null) {
			myScrollListener.onScrollStateChanged(listView, scrollState);
		}
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
			}
			if (listView.getFirstVisiblePosition() == 0) {
			}
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		}
	}

	public void doMoreUI() {
		moreView.setRefreshStatus(StatusView.RefreshStatus.refreshing);
		moreView.setOnClickListener(null);
	}

	public void doMore() {
		moreView.setRefreshStatus(StatusView.RefreshStatus.refreshing);
		if (onMoreListener != null) {
			onMoreListener.onLoadMore();
		}
		// Runs after onLoadMore, so any footer click handler, including one set during that call,
		// is removed while loading.
		moreView.setOnClickListener(null);
	}

	public void doneMore() {
		// Marks the footer nodata_nor and leaves enableDoMore unchanged, so scrolling can load
		// again only if loading is still on.
		moreView.setRefreshStatus(StatusView.RefreshStatus.nodata_nor);
		moreView.setOnClickListener(null);
	}

	public void doneNoData() {
		// With the footer attached, getAdapter() is the wrapping adapter and its count includes
		// the footer, so 9 rows plus the footer give 10 and select nodata.
		if (getAdapter() != null && getAdapter().getCount() >= 10) {
			moreView.setRefreshStatus(StatusView.RefreshStatus.nodata);
		} else {
			moreView.setRefreshStatus(StatusView.RefreshStatus.nodata_nor);
		}
		enableDoMore = false;
		moreView.setOnClickListener(null);
	}

	public void doneError() {
		// Leaves the footer's click listener as it was.
		moreView.setRefreshStatus(StatusView.RefreshStatus.error);
		enableDoMore = false;
	}
	
	public void doneError(OnClickListener onClickListener) {
		moreView.setRefreshStatus(StatusView.RefreshStatus.error);
		enableDoMore = false;
		moreView.setOnClickListener(onClickListener);
	}

	/**
	 * 获取当前状态
	 */
	public StatusView.RefreshStatus getMoreStatus() {
		return moreView.getRefreshStatus();
	}

	public View getMoreView() {
		return moreView;
	}
}
