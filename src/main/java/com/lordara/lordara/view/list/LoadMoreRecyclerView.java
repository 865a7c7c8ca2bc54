/*
 * Adds a load-more footer to a RecyclerView. A scroll listener watches for the point where the
 * list can no longer scroll down, and then sets the footer StatusView to refreshing and calls the
 * OnLoadMoreListener. It skips this while a pull-to-refresh frame is refreshing or while a load is
 * already running. The footer is built only once load-more is enabled and the adapter is a
 * SimpleRecyclerViewBaseAdapter, so setAdapter must come before setDoMoreEnable(true). Callers end
 * each load with doneMore, doneNoData or doneError, and the last two also switch load-more off. An
 * optional external scroll listener receives each scroll event first.
 */
package com.lordara.lordara.view.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.ui.adapter.SimpleRecyclerViewBaseAdapter;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class LoadMoreRecyclerView extends RecyclerView {

    private OnLoadMoreListener onMoreListener;
    private StatusView moreView;
    /**
     * While this frame reports that it is refreshing, reaching the bottom starts no load, so
     * pull-to-refresh and load-more do not run at the same time.
     */
    private PtrFrameLayout refreshFrame;

    public void setRefreshFrame(PtrFrameLayout refreshFrame) {
        this.refreshFrame = refreshFrame;
    }

    /**
     * Receives every onScrolled and onScrollStateChanged call before this view's own bottom check;
     * it is forwarded to, not registered with, RecyclerView.
     */
    private OnScrollListener myScrollListener;

    public void setMyScrollListener(OnScrollListener onScrollListener) {
        myScrollListener = onScrollListener;
    }

    /**
     * Registered in both constructors; it is the only place where a load starts by itself.
     */
    private OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (myScrollListener != null) {
                myScrollListener.onScrolled(recyclerView, dx, dy);
            }

            if (getAdapter() == null) {
                return;
            }

            //判断是否滑动到底部
            if (!recyclerView.canScrollVertically(1)) { //1 表示判断是否可以向下滚动
                if (refreshFrame == null || !refreshFrame.isRefreshing()) {
                    if (enableDoMore && onMoreListener != null && moreView != null) {
                        // While the footer is refreshing, further scroll events at the bottom are
                        // ignored, so onLoadMore runs once per load; the status leaves refreshing
                        // only through doneMore, doneNoData or doneError.
                        if (moreView.getRefreshStatus() != StatusView.RefreshStatus.refreshing) {
                            doMore();
                        }
                    }
                }
            } else {
                if (getAdapter() != null) {
                    //判断是否滑动到顶部
                    if (!recyclerView.canScrollVertically(-1)) {
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (myScrollListener != null) {
                myScrollListener.onScrollStateChanged(recyclerView, newState);
            }
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    //SCROLL_STATE_IDLE 停止滚动.
                    if (!recyclerView.canScrollVertically(-1)) {
                        onScrolledToTop();
                    } else if (!recyclerView.canScrollVertically(1)) {
                        onScrolledToBottom();
                    }
                    break;
            }
        }

        public void onScrolledToTop() {

        }

        public void onScrolledToBottom() {

        }
    };
    /**
     * Starts false, so the initThis calls in the constructors never run; the footer is built later
     * through setDoMoreEnable(true).
     */
    private boolean enableDoMore = false;

    public LoadMoreRecyclerView(Context context) {
        super(context);
        this.addOnScrollListener(onScrollListener);
        if (enableDoMore) {
            initThis(context);
        }
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.addOnScrollListener(onScrollListener);
        if (enableDoMore) {
            initThis(context);
        }
    }

    /**
     * Returns with moreView still null unless the current adapter is a
     * SimpleRecyclerViewBaseAdapter. doMore, doneMore, doneNoData, doneError and getMoreStatus all
     * use moreView, so they need this to have succeeded first.
     */
    private void initThis(Context context) {
        if (getAdapter() == null || !(getAdapter() instanceof SimpleRecyclerViewBaseAdapter)) {
            return;
        }
        SimpleRecyclerViewBaseAdapter simpleRecyclerViewBaseAdapter = (SimpleRecyclerViewBaseAdapter) getAdapter();
        moreView = new StatusView(context);
        simpleRecyclerViewBaseAdapter.addFooterView(moreView);
        simpleRecyclerViewBaseAdapter.notifyDataSetChanged();
        // Puts the new footer in nodata_nor, the same resting status that doneMore sets after each
        // load.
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
     * Disabling removes the footer from the adapter but keeps moreView, so a later enable only
     * sets the flag and does not add the footer back. Enabling when no footer exists yet builds
     * one through initThis.
     */
    public void setDoMoreEnable(boolean doMoreWhenBottom) {
        this.enableDoMore = doMoreWhenBottom;
        if (!doMoreWhenBottom && this.moreView != null) {
            ((SimpleRecyclerViewBaseAdapter) this.getAdapter()).removeFooterView(moreView);
        } else if (doMoreWhenBottom && this.moreView == null) {
            initThis(this.getContext());
        }
    }

    /**
     * Shows the refreshing state without calling the listener. It also blocks the automatic bottom
     * trigger until one of the done methods runs.
     */
    public void doMoreUI() {
        moreView.setRefreshStatus(StatusView.RefreshStatus.refreshing);
        moreView.setOnClickListener(null);
    }

    /**
     * The status is set before onLoadMore, so a listener that finishes synchronously and calls a
     * done method leaves the footer in its final state. Clearing the click listener drops any
     * retry handler set by doneError(OnClickListener).
     */
    public void doMore() {
        moreView.setRefreshStatus(StatusView.RefreshStatus.refreshing);
        if (onMoreListener != null) {
            onMoreListener.onLoadMore();
        }
        moreView.setOnClickListener(null);
    }

    public void doneMore() {
        moreView.setRefreshStatus(StatusView.RefreshStatus.nodata_nor);
        moreView.setOnClickListener(null);
    }

    /**
     * The item count comes from the adapter as it is, so whether the footer is counted depends on
     * that adapter. For example, 12 items gives nodata and 6 gives nodata_nor.
     */
    public void doneNoData() {
        if (this.getAdapter() != null && this.getAdapter().getItemCount() >= 10) {
            moreView.setRefreshStatus(StatusView.RefreshStatus.nodata);
        } else {
            moreView.setRefreshStatus(StatusView.RefreshStatus.nodata_nor);
        }
        enableDoMore = false;
        moreView.setOnClickListener(null);
    }

    public void doneError() {
        moreView.setRefreshStatus(StatusView.RefreshStatus.error);
        enableDoMore = false;
    }

    /**
     * Works like doneError but also attaches a click handler to the footer. That handler stays
     * until doMore, doMoreUI, doneMore or doneNoData clears it.
     */
    public void doneError(OnClickListener clickListener) {
        moreView.setRefreshStatus(StatusView.RefreshStatus.error);
        enableDoMore = false;
        moreView.setOnClickListener(clickListener);
    }

    public StatusView.RefreshStatus getMoreStatus() {
        return moreView.getRefreshStatus();
    }

    public View getMoreView() {
        return moreView;
    }
}
