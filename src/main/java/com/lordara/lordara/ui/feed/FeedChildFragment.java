/*
 * Shows one tab of a feed list with pull-to-refresh and load-more paging, picking its server
 * endpoint from the position stored in the fragment arguments. Each fetch goes through getFeeds,
 * whose listener parses feeds and requests missing authors off the UI thread, then updates the
 * adapter and the list's paging state on the UI thread. Authors are kept in userHashMap, which is
 * shared with the adapter, so filling it and notifying redraws names. EventBus handlers patch
 * single feeds in place for new posts, comments, follows, likes, deletes and scroll requests, and
 * update cached users. Retry buttons on the error, no-network and empty views all restart a
 * network-only refresh from the top.
 */
package com.lordara.lordara.ui.feed;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.github.mrengineer13.snackbar.SnackBar;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.ButtonDoubleClickListener;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.listener.UsersGetListener;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.MyCenterListAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FeedChildFragment extends BaseFragment {

    /**
     * Read from the arguments in onCreate: 1 selects the followed-feeds endpoint, 2 the per-user
     * endpoint with requestId, and any other value keeps the general list.
     */
    private int mPosition;
    private RadioButton feedRadio;
    private LoadMoreListView mListView;
    private PullMoreListFrame mPullFrame;
    private MyCenterListAdapter mAdapter;
    /**
     * Endpoint used by getFeeds; the general list is the default, and several checks compare
     * against this exact string to turn on new-feed counting.
     */
    private String task = "/feed/list";
    /**
     * Only sent when mPosition is 2, as the user_id parameter.
     */
    private String requestId;

    private ModelGetHelper modelGetHelper;
    /**
     * Author cache keyed by the user id as a string; the same map instance is handed to the
     * adapter in initView, so writes here show up in list rows after notifyDataSetChanged.
     */
    private HashMap<String, User> userHashMap;
    /**
     * Receives authors fetched for feeds whose user was not cached yet and stores each under its
     * id string; relies on initView having created the map and the adapter.
     */
    private UsersGetListener usersGetListener = new UsersGetListener() {
        @Override
        public void onGetUsers(List<User> users) {
            for (User u : users) {
                userHashMap.put("" + u.ui, u);
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Stores the tab position in the fragment arguments so onCreate can read it back, including
     * when the system re-creates the fragment from its arguments.
     */
    public static FeedChildFragment getInstance(int position) {
        FeedChildFragment f = new FeedChildFragment();
        Bundle b = new Bundle();
        b.putInt("position", position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt("position");
        if (mPosition == 1) {
            task = "/feed/listFollow";
        } else if (mPosition == 1) {
            task = "/feed/list";
        } else if (mPosition == 2) {
            task = "/feed/list_by_user";
            requestId = getArguments().getString("requestId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pull_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initListener();
        showLoading();
        // Posting defers the first fetch until after onActivityCreated returns; this first load
        // uses POLICY_ON_NET_ERROR, unlike the network-only refreshes and the no-cache page loads.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getFeeds(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
            }
        });
    }

    protected void initView() {
        mPullFrame = (PullMoreListFrame) mainView.findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setDivider(ContextCompat.getDrawable(getContext(), R.color.userinfo_item_line));
        mListView.setDividerHeight(AppUtils.dpToPx(0.5f));
        mListView.setSelector(R.drawable.list_selector_trans);
        mListView.setDoMoreEnable(true);
        // The helper gets its own Handler on the UI thread, which it can use to deliver fetched
        // users.
        modelGetHelper = new ModelGetHelper(mActivity, new Handler());
        // Must be created before the adapter, which keeps a reference to this map.
        userHashMap = new HashMap<>();
        mAdapter = new MyCenterListAdapter(mListView, mActivity, new ArrayList<Feed>(), userHashMap);
        mListView.setAdapter(mAdapter);
    }

    private void initListener() {
        // A pull re-enables load-more, since an earlier doneNoData may have ended paging, and then
        // reloads page zero from the network.
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mListView.setDoMoreEnable(true);
                getFeeds(0, 0, CachePolicy.POLICY_NET_ONLY);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Paging passes direction 1 and the adapter's last feed id, which getParams turns
                // into the cursor parameters.
                getFeeds(1, mAdapter.getLastFI(), CachePolicy.POLICY_NOCACHE);
            }
        });
        //双击
        if (feedRadio != null) {
            // A double tap on the radio button runs the same logic as doDoubleClick; it is
            // attached only when feedRadio is set.
            feedRadio.setOnTouchListener(new ButtonDoubleClickListener() {
                @Override
                public void onDoubleClick() {
                    if (mListView == null || mAdapter.getCount() <= 0) {
                        return;
                    }
                    View firstView = mListView.getChildAt(0);
                    if (mListView.getFirstVisiblePosition() == 0 && firstView != null && firstView.getTop() == 0) {
                        mPullFrame.autoRefresh();
                    } else {
                        mListView.setSelection(0);
                    }
                }
            });
        }
    }

    //http
    private void getFeeds(final int direction, final int lastFeedId, CachePolicy cachePolicy) {
        // direction 0 replaces the list from the top and 1 appends an older page; lastFeedId 0
        // means no cursor is sent.
        new HttpHelper(mActivity).post(
                Request.getRequset(task), cachePolicy, new AbstractHttpListener() {
                    // These fields carry results from doInBackground to doInUI: list is the parsed
                    // page, listSize its length, and newListSize how many entries precede the feed
                    // that was first on screen.
                    int listSize = 0, newListSize;
                    List<Feed> list;

                    @Override
                    public void doInBackground(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            list = response.listFrom(Feed.class, "fsa");
                            if (list == null) {
                                list = new ArrayList<>();
                            }
                            // Collects each uncached author id once, so a page with three feeds by
                            // the same new user asks for that user a single time.
                            ArrayList<String> waitGetUserIds = new ArrayList<>();
                            for (Feed f : list) {//循环 增加user用户(除掉已加入的)
                                if (!userHashMap.containsKey("" + f.ui)
                                        && !waitGetUserIds.contains("" + f.ui)) {
                                    waitGetUserIds.add("" + f.ui);
                                }
                            }
                            if (!waitGetUserIds.isEmpty()) {
                                modelGetHelper.getUsers(waitGetUserIds, loginUser.tk, usersGetListener);
                            }
                            listSize = list.size();
                            // Cached responses skip the new-feed counting and the firstFi and
                            // red-icon updates, so these reflect only fresh server data.
                            if (!response.isCache) {
                                getParams(request);
                                int firstFeedId = mAdapter.getFirstFI();
                                newListSize = listSize;
                                // Only for a top refresh of the general list: with firstFeedId 50
                                // and fetched ids 53, 52, 51, 50, 49, the match at index 3 gives
                                // newListSize 3; with no match it stays the full page size.
                                for (int i = 0; i < list.size(); i++) {
                                    Feed feed = list.get(i);
                                    if (task.equals("/feed/list") && direction == 0) {
                                        if (firstFeedId != 0 && feed.fi == firstFeedId) {
                                            newListSize = i;
                                        }
                                    }
                                }
                                // Remembers the newest feed id of the general list and posts a
                                // red-icon event after a fresh top refresh.
                                if (direction == 0 && task.equals("/feed/list") && list != null && list.size() > 0) {
                                    //设置第一feed id
                                    ACacheUtil.getInstance().putInt("firstFi", list.get(0).fi);
                                    //更新红点事件
                                    EventBus.getDefault().post(new AppBusEvent.RedIconNew(2, 0));
                                }
                            }
                            if (direction == 0) {
                            }
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        // Any status below STATUS_SUCCESS is a failure; STATUS_NO_NET is split out
                        // so a dedicated no-network view can be shown.
                        int status = response.getSuccess();
                        if (status >= Constants.STATUS_SUCCESS) {
                            if (direction == 0) {
                                // A top refresh hands the whole page to the adapter and ends the
                                // pull animation, then shows the empty view when nothing is left
                                // to display.
                                mAdapter.refreshList(list);
                                mPullFrame.refreshComplete();
                                if (mAdapter.getCount() == 0) {
                                    showEmpty();
                                } else {
                                    hideLoading();
                                }
                                // The message is shown only for fresh general-list data with new
                                // feeds, and not when the adapter count equals newListSize, that
                                // is, when the list shown holds exactly the new feeds.
                                if (!response.isCache && newListSize > 0 && mAdapter.getCount() != newListSize) {
                                    if (task.equals("/feed/list")) {
                                        new SnackBar.Builder(mActivity).withMessage("更新了" + newListSize + "条新内容")
                                                .withTextColorId(R.color.white)
                                                .withBackgroundColorId(R.color.red)
                                                .withDuration((short) 2000)
                                                .show();
                                        // Reset so the same count is not shown again by this
                                        // listener.
                                        newListSize = 0;
                                    }
                                }
                            } else {
                                // Load-more results are appended directly to the adapter's backing
                                // list and drawn by the notify below.
                                mAdapter.list.addAll(list);
                            }

                            // A page with zero items or a STATUS_NO_DATA status tells the list
                            // view there is nothing more to load; otherwise it is marked ready for
                            // the next page.
                            if (status != Constants.STATUS_NO_DATA && listSize != 0) {
                                mListView.doneMore();
                            } else {
                                mListView.doneNoData();
                            }
                            mAdapter.notifyDataSetChanged();
                        } else if (status != Constants.STATUS_NO_NET) {
                            if (direction == 0) {
                                mPullFrame.refreshComplete();
                                if (mAdapter.getCount() == 0) {
                                    showError();
                                }
                            } else {
                                mListView.doneError();
                            }
                        } else {
                            // The no-network case handles refresh and paging the same way, but
                            // shows the no-network view instead.
                            if (direction == 0) {
                                mPullFrame.refreshComplete();
                                if (mAdapter.getCount() == 0) {
                                    showNetError();
                                }
                            } else {
                                mListView.doneError();
                            }
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        // TreeMap keeps keys in sorted order; the per-user endpoint uses longer
                        // key names than the other two, and the paging pair is added only when a
                        // cursor exists.
                        TreeMap<String, Object> params = new TreeMap<>();
                        if (mPosition != 2) {
                            params.put("tk", loginUser.tk);
                            if (lastFeedId != 0) {
                                params.put("d", direction);
                                params.put("fi", lastFeedId);
                            }
                        } else {
                            params.put("token", loginUser.tk);
                            params.put("user_id", "" + requestId);
                            if (lastFeedId != 0) {
                                params.put("direction", direction);
                                params.put("feed_id", lastFeedId);
                            }
                        }
                        return params;
                    }
                }
        );
    }

    /**
     * Holds only the login token under the short key used by the general endpoints.
     */
    public Map<String, Object> getNewFeedParams() {
        Map<String, Object> params = new TreeMap<>();
        params.put("tk", loginUser.tk);
        return params;
    }

    //double click 触发这个方法
    public void doDoubleClick() {
        // Scrolled fully to the top, the first child's top is 0 and a refresh is started; anywhere
        // else the list just jumps back to the first item.
        if (mListView == null || mAdapter.getCount() <= 0) {
            return;
        }
        View firstView = mListView.getChildAt(0);
        if (mListView.getFirstVisiblePosition() == 0 && firstView != null && firstView.getTop() == 0) {
            mPullFrame.autoRefresh();
        } else {
            mListView.setSelection(0);
        }
    }

    //更新feed
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onEventMainThread(AppBusEvent.FeedFragmentEvent ffe) {
        // By EventBus naming, this handler runs on the main thread; types 1 to 4, 6 and 7 are
        // handled and others are ignored.
        switch (ffe.type) {
            //新发一条FEED
            case 1:
                // A newly published feed is inserted only in tabs 1 and 2, then the list scrolls
                // to show it.
                if (mPosition != 1 && mPosition != 2) {
                    return;
                }
                hideLoading();
                mAdapter.newPublish(ffe.feed);
                mAdapter.notifyDataSetChanged();
                mListView.setSelection(0);
                break;
            //feed评论更新
            case 2:
                if (mAdapter.list == null || ffe.feed == null) {
                    return;
                }
                // indexOf relies on Feed equality to find the displayed copy of the event's feed;
                // missing feeds are ignored.
                int indexC = mAdapter.list.indexOf(ffe.feed);
                if (indexC > -1) {
                    Feed f = mAdapter.list.get(indexC);
                    f.cs = ffe.cs;
                    if (f.ca == null) {
                        f.ca = new ArrayList<>();
                    }
                    // The new comment goes to the front and the list is trimmed back to three, so
                    // only the three newest comments stay in the preview.
                    f.ca.add(0, ffe.comment);
                    if (f.ca.size() > 3) {
                        f.ca.remove(3);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                break;
            //更新关注
            case 3:
                if (mAdapter.list == null || ffe.feed == null) {
                    return;
                }
                int indexA = mAdapter.list.indexOf(ffe.feed);
                if (indexA > -1) {
                    // The adapter updates the follow state for the given user at the matched row.
                    mAdapter.changeAtt(ffe.ui, ffe.fls, indexA);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            //更新赞
            case 4:
                if (mAdapter.list == null || ffe.feed == null) {
                    return;
                }
                int index = mAdapter.list.indexOf(ffe.feed);
                if (index > -1) {
                    // Copies the like state onto the displayed feed and has the adapter update its
                    // like cache before redrawing.
                    Feed f = mAdapter.list.get(index);
                    f.li = ffe.li;
                    mAdapter.changeLikeUiCache(f);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            //删除feed
            case 6:
                if (mAdapter.list == null || ffe.feed == null) {
                    return;
                }
                int indexD = mAdapter.list.indexOf(ffe.feed);
                if (indexD > -1) {
                    mAdapter.list.remove(indexD);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            //滚动
            case 7:
                // Places the target row above the keyboard: with screen 1920, keyboard 800, status
                // bar 60 and top bar 150, the offset is 1920-800-60-330 = 730, since integer
                // division gives 150/5*11 = 330.
                if (ffe.position < mAdapter.getCount()) {
                    int topBarHeight = (int) mActivity.getResources().getDimension(R.dimen.top_bar_height);

                    mAdapter.notifyDataSetChanged();
                    mListView.setSelectionFromTop(ffe.position, AppUtils.getScreenHeight() - OutingApplication.getInstance().keyboardHeight - AppUtils.getStatusHeight(mActivity) - topBarHeight / 5 * 11);
                } else {
                    // An out-of-range position falls back to the last row.
                    mListView.setSelection(mAdapter.getCount() - 1);
                }
                break;
            default:
                break;
        }
    }

    //好友事件 更新用户信息
    public void onEventMainThread(AppBusEvent.FriendEvent event) {
        // Only type 5 with a user updates the author cache.
        if (event.type != 5 || event.user == null) {
            return;
        }
        userHashMap.put("" + event.user.ui, event.user);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * By EventBus naming, this runs on a background thread for the same event type, so the draft
     * deletion on new publish stays off the main thread and applies only in tab 1.
     */
    public void onEventBackgroundThread(AppBusEvent.FeedFragmentEvent ffe) {
        switch (ffe.type) {
            //feed缓存删除
            case 1:
                if (mPosition == 1) {
                    ACacheUtil.getInstance().delFeedDraft(ffe.feed.fty);
                }
                break;
        }
    }

    //用户事件
    public void onEventMainThread(AppBusEvent.UserEvent event) {
        // Type 3 only refreshes users already in the cache, so unrelated users are not added; type
        // 6 reloads the stored login user.
        if (event.type == 3 && event.user != null && userHashMap.containsKey("" + event.user.ui)) {
            userHashMap.put("" + event.user.ui, event.user);
            mAdapter.notifyDataSetChanged();
        } else if (event.type == 6) {//刷新
            loginUser = SharePrefUtil.getInstance().getLoginUser();
            refreshLoginView();
        }
    }

    //未登录时关闭页面
    private void refreshLoginView() {
        // With no login user or an empty token the hosting activity is closed.
        if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
            mActivity.finish();
        }
    }

    //判断加载要显示在哪个view
    @Override
    protected View getLoadingTargetView() {
        // Loading, error and empty states are drawn over the pull frame.
        return mPullFrame;
    }

    public void showError() {
        // Each retry shows loading, re-enables paging and refetches page zero from the network, so
        // a retry never appends to a stale list.
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mListView.setDoMoreEnable(true);
                getFeeds(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void showNetError() {
        super.showNetError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mListView.setDoMoreEnable(true);
                getFeeds(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void showEmpty() {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mListView.setDoMoreEnable(true);
                getFeeds(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

}
