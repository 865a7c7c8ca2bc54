/*
 * Shows a paged list of live entries, filtered by a title passed in the launch intent, inside a
 * pull-to-refresh frame with load-more at the bottom. onCreate builds the views, wires the refresh
 * and load-more handlers, then asks for page 1 from cache only. That callback chains a
 * network-only page 1 request, so cached rows appear first and are then replaced by fresh ones.
 * Each returned entry has its content turned into a LiveContentInfo before the adapter sees it.
 * Refresh, load-more and retry all go through getLiveList, and the fields maxPage and mCanche
 * carry state from one callback to the next.
 */
package com.lordara.lordara.ui.course;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.bean.LiveContentInfo;
import com.lordara.lordara.bean.LiveInfo;
import com.lordara.lordara.helper.LiveInfoListHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.listener.LiveInfoListGetListener;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.ui.adapter.LiveAdapter;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.view.RecyclerViewDivider;
import com.lordara.lordara.view.list.LoadMoreRecyclerView;
import com.lordara.lordara.view.list.PullMoreRecyclerViewFrame;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class CourseProgressActivity extends BaseBackImageActivity implements View.OnClickListener {
    private PullMoreRecyclerViewFrame mPullFrame;
    private LoadMoreRecyclerView liveRecyclerView;
    private LiveAdapter liveAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Starts at 1; load-more asks for page + 1.
     */
    private int page = 1;
    /**
     * -1 means no page count is known yet; pull-to-refresh resets it to this value.
     */
    private int maxPage = -1;

    private ModelGetHelper modelGetHelper;
    /**
     * Holds the canche flag of the previous result. It starts true, so the first result's maxPage
     * is always taken.
     */
    private boolean mCanche = true;

    private String transaction;
    private String liveTitleStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pull_recycler_layout);

        liveTitleStr = getIntent().getStringExtra("liveTitle");

        initView();
        initListener();
        initData();

        // Must run after initData, because getLiveList reads liveAdapter.getLastId() and the
        // adapter is created there.
        getLiveList(1, CachePolicy.POLICY_CACHE_ONLY);
    }

    @Override
    protected View getLoadingTargetView() {
        return mPullFrame;
    }

    /**
     * num is the page to fetch: 1 replaces the adapter's data and any other value appends to it.
     * Each call builds a new helper and Handler, and the request carries the adapter's last id
     * along with the page number.
     */
    private void getLiveList(final int num, CachePolicy cachePolicy) {
        LiveInfoListHelper liveInfoListHelper = new LiveInfoListHelper(this, new Handler(), liveTitleStr);

        liveInfoListHelper.getLiveInfoList(liveAdapter.getLastId(), num, cachePolicy, mCanche,
                new LiveInfoListGetListener() {
            @Override
            public void onGettravelList(int page, int maxPage, boolean canche, List<LiveInfo> list) {
                hideLoading();
                if (list != null) {
                    for (LiveInfo outdoorsActiveLiveInfo : list) {
                        LiveContentInfo liveContentInfo = null;
                        // Types 1 to 5 hold JSON content that is parsed into LiveContentInfo; if
                        // parsing throws, the entry's info stays null. Any other type keeps the
                        // raw content as plain text.
                        switch (outdoorsActiveLiveInfo.getType()) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                try {
                                    LiveContentInfo liveAudioData = new Gson().fromJson(outdoorsActiveLiveInfo.getContent(), LiveContentInfo.class);
                                    liveContentInfo = liveAudioData;
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                                break;

                            default:
                                LiveContentInfo liveTextInfoDefalut = new LiveContentInfo();
                                liveTextInfoDefalut.setText(outdoorsActiveLiveInfo.getContent());
                                liveContentInfo = liveTextInfoDefalut;
                                break;
                        }
                        outdoorsActiveLiveInfo.setInfo(liveContentInfo);
                    }

                    int requestPage = num;
                    // This is false only when this result is cached and the previous one was not,
                    // so a cached answer arriving after a network one cannot overwrite the page
                    // count.
                    if ((mCanche && canche) || !canche) {
                        CourseProgressActivity.this.maxPage = maxPage;
                    }

                    if (requestPage == 1) {
                        liveAdapter.setData(list);
                        liveRecyclerView.setDoMoreEnable(true);
                        mPullFrame.refreshComplete();

                    } else {
                        liveAdapter.addData(list);
                    }

                    // && binds tighter than ||, so loading more stops when page 1 holds exactly
                    // one entry, when the list is empty, or when this page equals maxPage. For
                    // example, with maxPage 3 a page-3 result calls doneNoData.
                    if (requestPage == 1 && list.size() == 1 || list.size() == 0 || requestPage == CourseProgressActivity.this.maxPage) {
                        liveRecyclerView.doneNoData();
                    } else {
                        liveRecyclerView.doneMore();
                    }
                    liveAdapter.notifyDataSetChanged();

                } else {

                    if (num == 1) {
                        mPullFrame.refreshComplete();
                        // The full-screen error appears only if the adapter reports one child item
                        // after a failed first page; otherwise the rows already shown stay in
                        // place.
                        if (liveAdapter.getChildItemCount() == 1) {
                            showError(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showLoading();
                                    liveRecyclerView.setDoMoreEnable(true);
                                    getLiveList(1, CachePolicy.POLICY_NOCACHE);
                                }
                            });
                        }
                    } else {
                        // A failed later page puts a retry control at the bottom of the list that
                        // asks for the same page again without cache.
                        liveRecyclerView.doneError(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getLiveList(num, CachePolicy.POLICY_NOCACHE);
                            }
                        });
                    }


                }
                // Recorded after the result is handled, so the next callback compares its canche
                // flag against this one.
                mCanche = canche;
                // The chained request uses POLICY_NET_ONLY, so its own callback does not chain
                // again.
                if (cachePolicy == CachePolicy.POLICY_CACHE_ONLY) {
                    getLiveList(1, CachePolicy.POLICY_NET_ONLY);
                }
            }
        });
    }

    protected void initView() {
        initBackView();
        titleText.setText("课程进度");

        mPullFrame = (PullMoreRecyclerViewFrame) findViewById(R.id.pull_frame);
        liveRecyclerView = mPullFrame.getLoadMoreRecyclerView();

    }

    private void initListener() {
        rightButton.setOnClickListener(this);
    }

    private void initData() {
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Clearing maxPage lets the refreshed first page set a new page count.
                maxPage = -1;
                liveRecyclerView.setDoMoreEnable(true);
                getLiveList(1, CachePolicy.POLICY_NOCACHE);//只加载第一页数据
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh is allowed only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, liveRecyclerView, header);
            }
        });

        liveRecyclerView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getLiveList(page + 1, CachePolicy.POLICY_NOCACHE);
            }
        });
        linearLayoutManager = new LinearLayoutManager(this);
        liveRecyclerView.setLayoutManager(linearLayoutManager);
        liveRecyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerViewDivider recyclerViewDivider = new RecyclerViewDivider();
        liveRecyclerView.addItemDecoration(recyclerViewDivider);
        ArrayList<LiveInfo> liveInfos = new ArrayList<>();
        liveAdapter = new LiveAdapter(this, liveInfos);
        modelGetHelper = new ModelGetHelper(this, new Handler());
        liveRecyclerView.setAdapter(liveAdapter);
    }

    private void refreshData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                onBackPressed();
                break;

            default:
                break;
        }
    }

}
