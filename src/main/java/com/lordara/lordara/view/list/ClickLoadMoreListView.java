/*
 * List whose NewStatusView footer loads more items when tapped, not on scroll. Loading starts off,
 * so the footer does not exist until setDoMoreEnable(true), and doMore(), the done methods and
 * getMoreStatus() all need it. doneMore() arms the footer's click listener, a tap that passes the
 * guards calls doMore(), and the caller ends the load with doneMore(), doneNoData() or
 * doneError().
 */
package com.lordara.lordara.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lordara.lordara.listener.OnLoadMoreListener;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class ClickLoadMoreListView extends ListView {

    private OnLoadMoreListener onMoreListener;
    private NewStatusView moreView;
    /**
     * True after the footer is detached, so re-enabling adds the same view back instead of
     * building another.
     */
    private boolean moreViewRemoved = false;

    /**
     * Optional pull-to-refresh container; taps are ignored while it is refreshing so the two loads
     * do not overlap.
     */
    private PtrFrameLayout refreshFrame;
    // 是否可用底端加更多
    private boolean enableDoMore = false;

    public void setRefreshFrame(PtrFrameLayout refreshFrame) {
        this.refreshFrame = refreshFrame;
    }

    private AbsListView.OnScrollListener myScrollListener;

    public void setMyScrollListener(AbsListView.OnScrollListener myScrollListener) {
        this.myScrollListener = myScrollListener;
    }

    public ClickLoadMoreListView(Context context) {
        super(context);
        if (enableDoMore)
            initThis(context);
    }

    public ClickLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (enableDoMore)
            initThis(context);
    }

    private void initThis(Context context) {
        moreView = new NewStatusView(context);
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
            moreViewRemoved = true;
        }
        if (enableDoMore && moreView == null) {
            initThis(getContext());
        } else if (enableDoMore && moreViewRemoved) {
            addFooterView(moreView, null, false);
            moreViewRemoved = false;
            doneMore();
        }
    }

    public void doMoreUI() {
        moreView.setRefreshStatus(NewStatusView.RefreshStatus.refreshing);
        // Unlike doMore(), also drops the click listener, so taps do nothing until a done method
        // runs.
        moreView.setOnClickListener(null);
    }

    public void doMore() {
        moreView.setRefreshStatus(NewStatusView.RefreshStatus.refreshing);
        if (onMoreListener != null) {
            onMoreListener.onLoadMore();
        }

    }

    private OnClickListener loadClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // All four must hold: no pull-to-refresh in progress, loading enabled, a listener set
            // and no load already running.
            if ((refreshFrame == null || !refreshFrame.isRefreshing()) && enableDoMore && onMoreListener != null && moreView.getRefreshStatus() != NewStatusView.RefreshStatus.refreshing) {
                doMore();
            }
        }
    };

    public void doneMore() {
        // Also turns loading back on, so it undoes doneNoData() and doneError().
        enableDoMore = true;
        moreView.setRefreshStatus(NewStatusView.RefreshStatus.none);
        moreView.setOnClickListener(loadClickListener);
    }

    public void doneNoData() {
        // With the footer attached, getAdapter() returns the wrapping adapter, whose count
        // includes the footer: for example, 9 rows plus the footer give 10 and select nodata,
        // while fewer select nodata_nor.
        if (getAdapter() != null && getAdapter().getCount() >= 10) {
            moreView.setRefreshStatus(NewStatusView.RefreshStatus.nodata);
        } else {
            moreView.setRefreshStatus(NewStatusView.RefreshStatus.nodata_nor);
        }
        enableDoMore = false;
        moreView.setOnClickListener(null);
    }

    public void doneError() {
        moreView.setRefreshStatus(NewStatusView.RefreshStatus.error);
        enableDoMore = false;
        moreView.setOnClickListener(null);
    }

    /**
     * Lets the caller put its own click handler, such as a retry, on the footer; loadClickListener
     * could not load here anyway because loading is now off.
     */
    public void doneError(OnClickListener onClickListener) {
        moreView.setRefreshStatus(NewStatusView.RefreshStatus.error);
        enableDoMore = false;
        moreView.setOnClickListener(onClickListener);
    }

    /**
     * 获取当前状态
     */
    public NewStatusView.RefreshStatus getMoreStatus() {
        return moreView.getRefreshStatus();
    }

    public NewStatusView getMoreView() {
        return moreView;
    }
}
