/*
 * Wraps a ScrollGridView and a StatusView footer in a vertical LinearLayout inside this
 * ScrollView; both constructors build this layout, so moreView always exists. Each scroll change
 * records whether the view is at the top. Reaching the bottom starts a load through the
 * OnLoadMoreListener, unless a refresh frame is refreshing, load-more is off, or the footer is
 * already refreshing. Loads end with doneMore, doneNoData or doneError, and the last two keep
 * load-more off until setDoMoreEnable(true).
 */
package com.lordara.lordara.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lordara.lordara.listener.OnLoadMoreListener;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class LoadMoreScollView extends ScrollView {
	private LinearLayout contentView;
	private StatusView moreView;
	ScrollGridView scrollGridView;
	private OnLoadMoreListener onMoreListener;
	/**
	 * Recomputed on every scroll change: true at scroll offset 0 or less, false everywhere else.
	 */
	private boolean isTop = true;
	private boolean enableDoMore = true;
	private PtrFrameLayout refreshFrame;

	public boolean isTop() {
		return isTop;
	}

	public GridView getGridView() {
		return scrollGridView;
	}

	public PtrFrameLayout getRefreshFrame() {
		return refreshFrame;
	}

	public void setRefreshFrame(PtrFrameLayout refreshFrame) {
		this.refreshFrame = refreshFrame;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The bottom is reached when scroll offset plus height covers the scroll range. For
		// example, a range of 2000 px and a height of 800 px reach it at scrollY 1200.
		if(getScrollY() <= 0){  
			isTop = true;  
			// 滚到最顶部了哟  
		}else if((getScrollY() + getHeight()) >= computeVerticalScrollRange()){  
			// 滚到最底部了，加载更多哟  
			isTop = false;

			if(refreshFrame == null || !refreshFrame.isRefreshing()){
				if (enableDoMore && onMoreListener != null) {
					// While the footer is refreshing, repeated scroll changes at the bottom do not
					// call onLoadMore again before a done method runs.
					if (moreView.getRefreshStatus() != StatusView.RefreshStatus.refreshing) {
						doMore();
					}
				}
			}
		}else{  
			isTop = false;
		}
	}
	public LoadMoreScollView(Context context) {
		super(context);
		initThis(context);
	}
	public LoadMoreScollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initThis(context);
	}

	/**
	 * ScrollView accepts a single direct child, so the grid and the footer share contentView, with
	 * the footer placed below the grid rows.
	 */
	private void initThis(Context context) {
		contentView = new LinearLayout(context);
		contentView.setOrientation(LinearLayout.VERTICAL);
		this.addView(contentView);
		scrollGridView = new ScrollGridView(context);
		moreView = new StatusView(context);
		moreView.setStatusStrings("网络错误", "没有更多了", "正在加载...");
		this.contentView.addView(scrollGridView);
		this.contentView.addView(moreView);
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
	 * Hides the footer with GONE instead of removing it, so it stays in the layout and enabling
	 * again simply shows it.
	 */
	public void setDoMoreEnable(boolean doMoreWhenBottom) {
		this.enableDoMore = doMoreWhenBottom;
		if (!doMoreWhenBottom && this.moreView != null) {
			this.moreView.setVisibility(View.GONE);
		} else if (doMoreWhenBottom && this.moreView != null) {
			this.moreView.setVisibility(View.VISIBLE);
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

	/**
	 * Sets the status to none here, whereas the RecyclerView variant uses nodata_nor.
	 */
	public void doneMore() {
		moreView.setRefreshStatus(StatusView.RefreshStatus.none);
	}

	/**
	 * The grid adapter count chooses the status: 10 or more items shows nodata and fewer shows
	 * nodata_nor. A missing grid adapter also gives nodata_nor.
	 */
	public void doneNoData() {
		if (this.scrollGridView != null && this.scrollGridView.getAdapter() != null && this.scrollGridView.getAdapter().getCount() >= 10) {
			moreView.setRefreshStatus(StatusView.RefreshStatus.nodata);
		} else {
			moreView.setRefreshStatus(StatusView.RefreshStatus.nodata_nor);
		}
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
