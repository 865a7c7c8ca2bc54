/*
 * List that loads older items from its top. A StatusView header shows the load state, and onScroll
 * calls the OnLoadMoreListener when the first visible item is 0, that is, when the header is at
 * the top. The caller must end each load with doneMore(), doneNoData() or doneError(), and until
 * then the refreshing status blocks further calls. doneNoData() and doneError() also turn loading
 * off and collapse the header.
 */
package com.lordara.lordara.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lordara.lordara.listener.OnLoadMoreListener;

public class ChatListView extends ListView implements AbsListView.OnScrollListener {

	private OnLoadMoreListener onMoreListener;
	private StatusView moreView;

	// 是否可用自动更多
	private boolean enableDoMore = true;

	/**
	 * The list registers itself as its own scroll listener, so outside code observes scrolling
	 * through this field; both callbacks forward to it first.
	 */
	private AbsListView.OnScrollListener myScrollListener;
	public void setMyScrollListener(AbsListView.OnScrollListener myScrollListener) {
		this.myScrollListener = myScrollListener;
	}

	public ChatListView(Context context) {
		super(context);
		// enableDoMore is already true here because field initializers run right after super(), so
		// both constructors build the header.
		if (enableDoMore)
		initThis(context);
	}

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (enableDoMore)
		initThis(context);
	}

	private void initThis(Context context) {
		moreView = new StatusView(context);
		moreView.setStatusStrings("网络错误", "没有更多记录", "正在加载...");
		// Added as a header that cannot be selected and carries no data object.
		addHeaderView(moreView, null, false);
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

	public void setDoMoreEnable(boolean doMoreWhenTop) {
		enableDoMore = doMoreWhenTop;
		if (!enableDoMore && moreView != null) {
			removeHeaderView(moreView);
		}
		if (enableDoMore && moreView == null) {
			initThis(getContext());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		
		if (myScrollListener != null) {
			myScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		
		if (firstVisibleItem == 0) {
			// The refreshing check stops the repeated onScroll calls that arrive while the header
			// stays visible from firing onLoadMore more than once per load.
			if (enableDoMore && onMoreListener != null && moreView.getRefreshStatus() != StatusView.RefreshStatus.refreshing) {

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

	/**
	 * Shows the loading state without calling the listener, for loads the caller starts itself.
	 */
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

	public void doneNoData() {
		moreView.setRefreshStatus(StatusView.RefreshStatus.nodata);
		enableDoMore = false;
		setVisiableHeight(0);
	}

	public void doneError() {
		moreView.setRefreshStatus(StatusView.RefreshStatus.error);
		enableDoMore = false;
		setVisiableHeight(0);
	}

	/**
	 * 设置可视化高度
	 */
	public void setVisiableHeight(int height) {
		if (height < 0)
			height = 0;
		// The cast requires the status view's content to sit in a LinearLayout; a height of 0
		// hides it while the header stays in the list.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) moreView.getContentyView().getLayoutParams();
		lp.height = height;
		moreView.getContentyView().setLayoutParams(lp);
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
