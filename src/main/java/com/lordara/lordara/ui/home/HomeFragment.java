/*
 * Builds the home screen: a pull-to-refresh list whose boards come from a POST to
 * "/mainboard/getlist", plus extra data that is filled into the shared HomeAdapter by later
 * asynchronous calls. The board response is parsed off the UI thread and held in the request
 * listener's own fields until doInUI publishes it. The board led by a type 5 module is kept out of
 * the first list and inserted once its goods arrive, at an index that shifts by one when a course
 * is present. Course, travel-guide, expert and live-info requests each update the adapter and call
 * notifyDataSetChanged on their own. A Handler message triggers an automatic refresh, and EventBus
 * events patch or reload parts of the data.
 */
package com.lordara.lordara.ui.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.bean.LiveContentInfo;
import com.lordara.lordara.bean.LiveInfo;
import com.lordara.lordara.bean.SeckillContentBean;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.LiveInfoListHelper;
import com.lordara.lordara.helper.SeckillGoodsDataHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.LeaderCheckInfosGetListener;
import com.lordara.lordara.listener.LiveInfoListGetListener;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.listener.SeckillGoodsInfoGetListener;
import com.lordara.lordara.listener.YoujiListGetListener;
import com.lordara.lordara.model.BearCourse;
import com.lordara.lordara.model.MainBoard;
import com.lordara.lordara.model.MainBoardModule;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.adapter.HomeAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment {

    private PullMoreListFrame mPullFrame;  //下拉刷新
    private LoadMoreListView mListView;   //首页列表外层Listview
    private HomeAdapter mAdapter;    //首页的adapter
    private ModelGetHelper modelGetHelper;
    /**
     * Sent as request parameter "a" in every board-list request; nothing shown here changes it
     * from 1.
     */
    private int cid = 1;
    /**
     * Index in the filtered board list where the seckill board would have stood, that is the
     * number of boards kept before it.
     */
    private int seckillPoistion;
    /**
     * Index where the seckill board is actually inserted: seckillPoistion, or one more when
     * bearCourse is set.
     */
    private int changeSeckillPoistion;
    /**
     * Boards last shown; getSeckillData inserts into and removes from this same list.
     */
    private List<MainBoard> list = new ArrayList<>();
    private MainBoard seckillMainBoard;
    /**
     * Earliest-starting course with status 3 or 4 from the last courses response, or null; its
     * presence moves the seckill board down one place.
     */
    private BearCourse bearCourse;
    /**
     * Set in initView to three quarters of the screen width and used by isItemViewLittleVisible.
     */
    private int vHeight;
    private int screenHeight = AppUtils.getScreenHeight();


    /**
     * Any earlier pending refresh is dropped first, so at most one auto refresh is queued and the
     * five-minute delay restarts from now.
     */
    private void resetRefreshHandler() {
        refreshHandler.removeMessages(0);
        refreshHandler.sendEmptyMessageDelayed(0, 5 * 60 * 1000);    //5分钟后自动刷新
    }

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that builds the fragment; message 0 calls refreshData, which queues the next one.
     */
    private Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    refreshData();
                    break;
            }
            ;
        }

        ;
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_home, container, false);
        // Moves the content down by the height MainActivity reports; it is added to the layout's
        // own top padding, and a zero or negative height leaves the padding unchanged.
        if (getActivity() != null) {
            int height = ((MainActivity) getActivity()).getHeight();
            if (height > 0) {
                rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop() + height, rootView.getPaddingRight(), rootView.getPaddingBottom());
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering before any request goes out means the onEventMainThread handlers can run as
        // soon as data starts arriving.
        EventBus.getDefault().register(this);
        initView();
        initListener();
        // The loading view goes over mPullFrame, the view returned by getLoadingTargetView.
        showLoading();   //刷新旋转
        getCourses();
        // The first load passes POLICY_ON_NET_ERROR, whereas refreshData, the retry buttons and
        // pushed messages pass POLICY_NET_ONLY.
        getHomeList(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
    }

    /**
     * Used by pull-to-refresh, the timer and login changes; it restarts the five-minute timer
     * before reloading courses and boards.
     */
    public void refreshData() {
        resetRefreshHandler();
        getCourses();
        getHomeList(0, 0, CachePolicy.POLICY_NET_ONLY);
    }

    protected void initView() {
        vHeight = AppUtils.getScreenWidth() * 3 / 4;
        // The Handler is made here on the calling thread and is shared by the travel-guide and
        // expert lookups.
        modelGetHelper = new ModelGetHelper(mActivity, new Handler());

        /*==================================列表部分==================================*/
        mPullFrame = (PullMoreListFrame) mainView.findViewById(R.id.pull_frame);
        mPullFrame.disableWhenHorizontalMove(true);
        mListView = mPullFrame.getListView();
        // Paging is switched off here even though initListener still installs a load-more
        // listener.
        mListView.setDoMoreEnable(false);   //首页不分页,每个板块只显示一次
        mListView.setVerticalScrollBarEnabled(false);   //隐藏滚动条
        mListView.setDividerHeight(0);                 //去除分割线
        mListView.setMyScrollListener(new AbsListView.OnScrollListener() {      //设置滚动监听
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Playback is checked only once scrolling stops; the adapter decides what to stop.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {    //停止滚动
                    mAdapter.scrollToStopPlaying();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        mAdapter = new HomeAdapter(mActivity, mListView, null);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Integer math, worked for a 1080-pixel-wide screen: vHeight is 810, vHeight / 5 * 2 is 324,
     * so the result is true when top is above -486 and below screenHeight.
     */
    private boolean isItemViewLittleVisible(int top) {
        //在顶部遮住的视频头太
        if (top + vHeight > vHeight / 5 * 2 && top < screenHeight) {
            return true;
        }
        return false;
    }
    /*==================================列表部分==================================*/

    private void initListener() {
        mPullFrame.setPtrHandler(new PtrHandler() {    //检查时候可以可以下拉刷新
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull may start only when PtrDefaultHandler finds that the list cannot scroll
                // further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }
        });
        mListView.setOnMoreListener(new OnLoadMoreListener() {   // 加载更多
            @Override
            public void onLoadMore() {
                // loadType 1 makes doInUI append the new boards to the adapter's list instead of
                // replacing it.
                int lastId = mAdapter.getLastId();
                getHomeList(1, lastId, CachePolicy.POLICY_NOCACHE);
            }
        });
    }

    //获得首页的列表数据
    private void getHomeList(final int loadType, final int lastId, CachePolicy cachePolicy) {     //首页
        new HttpHelper(mActivity).post(Request.getRequset("/mainboard/getlist"), cachePolicy, new AbstractHttpListener() {
            // These fields carry results from doInBackground to doInUI for this single request, so
            // the fragment's list is only changed on the UI thread.
            int listSize = 0;
            boolean reqeustSeckillData;
            List<MainBoard> boards = new ArrayList<>();
            MainBoard seckillBoard;
            List<String> youjiIds = new ArrayList<>();  // 攻略
            List<String> userIds = new ArrayList<>();   // 专家会诊

            @Override
            public void doInBackground(Request request, Response response) {
                int status = response.getSuccess();  // 获取数据后解析，耗时操作，放到后台
                if (status >= Constants.STATUS_SUCCESS) {
                    List<MainBoard> data = response.listFrom(MainBoard.class, "lmm");
                    if (data == null) {
                        data = new ArrayList<>();
                    }
                    // Boards are rebuilt from scratch; ids gathered in youjiIds and userIds are
                    // never cleared, but each request gets a new listener instance.
                    boards.clear();
                    for (MainBoard mb : data) {              // 遍历首页板块集合 mb是数据块
                        if (mb.mods != null) {
                            int size = mb.mods.size();     // mods[]
                            for (int i = 0; i < size; i++) {
                                MainBoardModule module = mb.mods.get(i);
                                // Boards with m == 2 keep only their first module, and any module
                                // that fails checkStatus is dropped. Decrementing size and i after
                                // remove(i) re-examines the element that moved into slot i.
                                // Example with m == 2 and valid modules [A,B,C]: A is kept at i=0;
                                // B is removed at i=1; C moves to index 1 and is removed on the
                                // next pass, leaving [A].
                                if (mb.m == 2 && i > 0 || !module.checkStatus()) {
                                    mb.mods.remove(i);    // 移除i
                                    size--;
                                    i--;
                                    continue;
                                }
                                // Type 3 modules supply a guide id and its creator's id for later
                                // lookups; a type 5 module anywhere marks that seckill data must
                                // be requested.
                                if (module.type == 3) {       // 获取攻略
                                    youjiIds.add(module.type_id);
                                    userIds.add(module.create_id);
                                } else if (module.type == 5) {
                                    reqeustSeckillData = true;
                                }
                            }
                            // Boards left with no modules after filtering are dropped entirely.
                            if (!mb.mods.isEmpty()) {
                                // A board led by a type 5 module is kept aside and not added to
                                // boards. If several boards qualify, the last one and its position
                                // win. The +1 is applied only when a course had already been
                                // loaded at parse time; getSeckillData repeats the check for a
                                // course that loads later.
                                if (mb.mods.get(0).type == 5) {
                                    seckillBoard = mb;
                                    seckillPoistion = boards.size();
                                    if (bearCourse != null) {
                                        changeSeckillPoistion = seckillPoistion + 1;
                                        continue;
                                    }
                                    changeSeckillPoistion = seckillPoistion;
                                    continue;
                                }
                                boards.add(mb);
                            }
                        }
                    }
                    // boards omits the seckill board, so the seckill board is not counted here.
                    listSize = boards.size();
                }
            }

            @Override     // 数据显示 在doInBackground 是 response 也存在数据,进行显示
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                if (status >= Constants.STATUS_SUCCESS) {
                    // Runs on the UI thread, replacing the fragment's list with the boards parsed
                    // in the background and recording this response's seckill board, which may be
                    // null.
                    list.clear();
                    list.addAll(boards);
                    seckillMainBoard = seckillBoard;
                    // A full load replaces the adapter data, stops the pull animation and shows
                    // the empty view if nothing came back; a load-more only appends.
                    if (loadType == 0) {
                        mAdapter.refreshAdapter(list);
                        mPullFrame.refreshComplete();   // 停止刷新

                        //处理空页面显示
                        if (mAdapter.getCount() == 0) {
                            showEmpty();
                        } else {
                            hideLoading();
                        }
                    } else {
                        mAdapter.list.addAll(list);
                    }
                    mAdapter.notifyDataSetChanged();

                    // The seckill board is added only after its goods arrive, so it appears after
                    // the other boards have been drawn.
                    if (reqeustSeckillData) {     // 秒杀的数据请求
                        getSeckillData();
                    }

                    if (youjiIds.size() > 0) {    // 攻略的数据请求
                        // Adapter data is cleared only when guide ids were found, just before new
                        // guides and experts are requested.
                        mAdapter.clearData();
                        getYouji(youjiIds, CachePolicy.POLICY_ON_NET_ERROR);
                        getLeaderCheckBeans(userIds);   //推荐专家
                    }
                } else if (status == Constants.STATUS_NO_NET) {
                    mPullFrame.refreshComplete();
                    if (mAdapter.getCount() == 0) {
                        showNetError();
                    }
                } else {
                    if (loadType == 0) {
                        mPullFrame.refreshComplete();
                        if (mAdapter.getCount() == 0) {
                            showError();
                        }
                    } else {
                        // A failed load-more reports its error on the list footer and does not
                        // replace the page.
                        mListView.doneError();
                    }
                }
            }

            @Override  //请求参数
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("a", cid);    // cid 初始为1
                return params;
            }
        });
    }


    //获取秒杀商品
    public void getSeckillData() {
        SeckillGoodsDataHelper seckillGoodsDataHelper = new SeckillGoodsDataHelper(mActivity);
        seckillGoodsDataHelper.setListener(new SeckillGoodsInfoGetListener() {
            @Override
            public void onGetSeckillContentBeanList(List<SeckillContentBean> seckillContentBeanList) {
                // Removing first stops the board from appearing twice when this method runs again,
                // for example after a RefreshSeckillDataEvent. Removing a null board changes
                // nothing, and the method then returns.
                list.remove(seckillMainBoard);
                if (seckillMainBoard == null) {
                    return;
                }
                // Covers courses that arrived after the board list was parsed. Example:
                // seckillPoistion 2, no course at parse time, so changeSeckillPoistion is 2; once
                // a course is set, it becomes 3.
                if (bearCourse != null && changeSeckillPoistion == seckillPoistion) {
                    changeSeckillPoistion = seckillPoistion + 1;
                }
                // When the list has shrunk below the stored index, the board is appended instead,
                // so add(int, E) does not throw.
                if (changeSeckillPoistion >= list.size()) {
                    list.add(seckillMainBoard);
                } else {
                    list.add(changeSeckillPoistion, seckillMainBoard);
                }
                mAdapter.setSeckillContentBeanList(seckillContentBeanList);
                mAdapter.notifyDataSetChanged();
            }
        });
        seckillGoodsDataHelper.getSeckillGoodsInfoList();
    }


    //分期 获取课程
    private void getCourses() {
        // Cleared up front so a logged-out user or a response with no matching course leaves it
        // null, which keeps the seckill index unshifted.
        bearCourse = null;
        if (loginUser != null && !TextUtils.isEmpty(loginUser.tk)) {
            new HttpHelper(mActivity).post(Request.getRequset("/bearcamp/my_courses"), new AbstractHttpListener() {
                int listSize;
                List<BearCourse> list;

                @Override
                public void doInBackground(Request request, Response response) {
                    int status = response.getSuccess();
                    if (status >= Constants.STATUS_SUCCESS) {
                        list = response.listFrom(BearCourse.class, "courses");
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        listSize = list.size();
                    }
                }

                @Override
                public void doInUI(Request request, Response response) {
                    int status = response.getSuccess();
                    if (status >= Constants.STATUS_SUCCESS) {
                        // The sort is ascending by start_time with null entries first; for
                        // example, start times 300, 100 and 200 come out as 100, 200, 300.
                        Collections.sort(list, new Comparator<BearCourse>() {
                            @Override
                            public int compare(BearCourse lhs, BearCourse rhs) {
                                if (lhs == null || rhs == null) {
                                    return lhs == rhs ? 0 : (lhs == null ? -1 : 1);
                                }
                                return lhs.start_time < rhs.start_time ? -1 : (lhs.start_time > rhs.start_time ? 1 : 0);
                            }
                        });

                        // Course and live info are reset before the scan, so a response with no
                        // status 3 or 4 course clears the course card.
                        mAdapter.setBearCourse(null);
                        mAdapter.setCourseLiveInfo(null);
                        for (BearCourse bearCourse : list) {
                            // Because of the sort, the earliest-starting course with status 3 or 4
                            // is chosen, and only its progress feed is fetched.
                            if (bearCourse.status == 4 || bearCourse.status == 3) {
                                HomeFragment.this.bearCourse = bearCourse;
                                mAdapter.setBearCourse(bearCourse);
                                getLiveList("course_progress_" + bearCourse.course_id);    //分期课程   获取列表
                                break;
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // On failure the server message is shown, and the course state cleared at
                        // the top of getCourses stays cleared.
                        AppUtils.showMsgCenter(mActivity, response.getMsg());
                    }
                }

                @Override
                public TreeMap<String, Object> getParams(Request request) {
                    TreeMap<String, Object> params = new TreeMap<>();
                    return params;
                }
            });
        } else {
            // Without a token the adapter's course and live info are cleared, so nothing is left
            // from a previous user.
            mAdapter.setBearCourse(null);
            mAdapter.setCourseLiveInfo(null);
            mAdapter.notifyDataSetChanged();
        }
    }


    private void getLiveList(String liveTitleStr) {
        LiveInfoListHelper liveInfoListHelper = new LiveInfoListHelper(mActivity, new Handler(), liveTitleStr);
        // Requests only page 1 of the "course_progress_" feed without cache; only the first entry
        // of the result is used.
        liveInfoListHelper.getLiveInfoList("", 1, CachePolicy.POLICY_NOCACHE, true, new LiveInfoListGetListener() {
            @Override
            public void onGettravelList(int page, int maxPage, boolean canche, List<LiveInfo> list) {
                if (list != null && list.size() > 0) {
                    LiveInfo outdoorsActiveLiveInfo = list.get(0);
                    LiveContentInfo info = null;
                    // Types 1 to 5 carry JSON content parsed into LiveContentInfo, and on a JSON
                    // syntax error info stays null. Any other type wraps the raw content as text.
                    switch (outdoorsActiveLiveInfo.getType()) {   // 分期的 数据类型
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            Gson gson = new Gson();
                            try {
                                LiveContentInfo liveAudioData = gson.fromJson(outdoorsActiveLiveInfo.getContent(), LiveContentInfo.class);
                                info = liveAudioData;
                            } catch (JsonSyntaxException jsonSyntaxException) {
                                jsonSyntaxException.printStackTrace();
                            }
                            break;
                        default:
                            LiveContentInfo liveTextInfoDefalut = new LiveContentInfo();   // 默认的 liveContentInfo 里面没内容
                            liveTextInfoDefalut.setText(outdoorsActiveLiveInfo.getContent());
                            info = liveTextInfoDefalut;
                            break;

                    }
                    outdoorsActiveLiveInfo.setInfo(info);// 根据类型生产新的info 类型

                    mAdapter.setCourseLiveInfo(outdoorsActiveLiveInfo);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // This branch does not call notifyDataSetChanged, so the change is shown on
                    // the next redraw of the adapter.
                    mAdapter.setCourseLiveInfo(null);
                }
            }
        });
    }


    //获取攻略，根据攻略id去查询观点
    private void getYouji(final List<String> youji_ids, CachePolicy cachePolicy) {
        modelGetHelper.getYoujiList(youji_ids, null, new YoujiListGetListener() {
            @Override
            public void onGetYoujiList(List<Youji> youjiList) {
                if (youji_ids == null || youjiList == null) {
                    return;
                }
                // Guides are keyed by id, so a repeated id keeps the last object returned.
                Map<String, Youji> youjiMap = new HashMap<String, Youji>();
                for (Youji youji : youjiList) {
                    youjiMap.put(youji.id, youji);
                }
                // When fewer guides come back than were requested, the adapter's add method is
                // used; otherwise the map is passed to setYoujiMap.
                if (youji_ids.size() > youjiList.size()) {
                    mAdapter.addYoujiMap(youjiMap);
                } else {
                    mAdapter.setYoujiMap(youjiMap);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 根据专家会诊的userid返回专家会诊实体
     */
    private void getLeaderCheckBeans(List<String> list) {
        ArrayList<String> waitGetUserIds = new ArrayList<>();
        for (String userId : list) {
            // Skips ids that are empty or already have an entry in the adapter's list. Repeated
            // ids in the input are each kept, because only the adapter's list is checked.
            if (UserUtil.getLeaderCheckBean(mAdapter.getLeaderCheckBeanArrayList(), userId) == null && !TextUtils.isEmpty(userId)) {
                waitGetUserIds.add(userId);
            }
        }
        // No request is sent when every expert is already known.
        if (!waitGetUserIds.isEmpty()) {
            modelGetHelper.getLeaderCheckBeans(waitGetUserIds, null, leaderCheckInfosGetListener);
        }
    }

    //modelGetHelper获得取攻略作者集合回调
    private LeaderCheckInfosGetListener leaderCheckInfosGetListener = new LeaderCheckInfosGetListener() {
        @Override
        public void onGetleaderCheckInfos(List<LeaderCheckBean> leaderCheckBeans) {
            mAdapter.addLeaderCheckInfos(leaderCheckBeans);
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected View getLoadingTargetView() {
        return mPullFrame;      //返回刷新的view
    }

    /**
     * showError, showNetError and showEmpty give their retry buttons the same action: show
     * loading, then reload courses and boards from the network.
     */
    public void showError() {
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getCourses();
                getHomeList(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void showNetError() {
        super.showNetError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getCourses();
                getHomeList(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void showEmpty() {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getCourses();
                getHomeList(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register call in onActivityCreated; onDestroyView makes the same call.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // Every return to the screen restarts the five-minute countdown.
        resetRefreshHandler();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mAdapter.onPauseHandler();
        }
        stopVideoPlaying();
        // Dropping the pending message means no automatic refresh runs while the fragment is
        // paused.
        refreshHandler.removeMessages(0);
    }

    private void refreshLoginView() {
        refreshData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (mAdapter != null) {
            mAdapter.clearHandler();
        }
    }

    public void onEventMainThread(AppBusEvent.EMMessageEvent event) {
        // Only type 1 messages whose "mt" attribute equals "100" are handled; their "em_apns_ext"
        // JSON field "ui_id" selects a reload. Any exception, such as bad JSON, is printed and
        // ignored.
        if (event.type == 1) {
            try {
                if (TextUtils.equals(event.message.getStringAttribute("mt"), "100")) {
                    String app_info = event.message.getStringAttribute("em_apns_ext");
                    if (!TextUtils.isEmpty(app_info)) {
                        String ui_id = JSONUtil.getString(new JSONObject(app_info), "ui_id");
                        // The three course screens reload courses only, and the guide screen
                        // reloads the board list from the network; other ui_id values do nothing.
                        if (TextUtils.equals("ui.bear.BearCourseListActivity", ui_id) ||
                                TextUtils.equals("ui.course.CourseProgressActivity", ui_id) || TextUtils.equals("ui.course.CourseInfoActivity", ui_id)) {
                            getCourses();
                        } else if (TextUtils.equals("ui.youji.YoujiInfoActivity", ui_id)) {
                            getHomeList(0, 0, CachePolicy.POLICY_NET_ONLY);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onEventMainThread(AppBusEvent.YouJiEvent event) {
        if (event.getType() == 0) {
            // A guide is replaced in the adapter's map only if it is already shown; guides not yet
            // loaded are ignored.
            Map<String, Youji> youjiMap = mAdapter.getYoujiMap();
            if (youjiMap != null && youjiMap.containsKey(event.getYouji().id)) {
                youjiMap.put(event.getYouji().id, event.getYouji());
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onEventMainThread(AppBusEvent.CommentNumEvent event) {
        int index = mAdapter.getCommentNumBeanArrayList().indexOf(event.getCommentNumBean()); //依赖了equals方法
        if (index >= 0) {
            // The new bean takes the old one's place in the adapter's list, and nothing is added
            // when no match exists.
            mAdapter.getCommentNumBeanArrayList().set(index, event.getCommentNumBean());
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(AppBusEvent.LikeNumEvent event) {
        // Same in-place swap as for comment counts, matched through the bean's equals.
        int index = mAdapter.getLikeBeanArrayList().indexOf(event.getLikeNumBean());
        if (index >= 0) {
            mAdapter.getLikeBeanArrayList().set(index, event.getLikeNumBean());
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(AppBusEvent.UserEvent event) {
        switch (event.type) {
            // Type 6 reloads the logged-in user from SharePrefUtil before refreshing, so
            // getCourses sees the new token.
            case 6:
                loginUser = SharePrefUtil.getInstance().getLoginUser();
                refreshLoginView();
                break;
        }
    }

    public void onEventMainThread(AppBusEvent.RefreshSeckillDataEvent event) {
        // Fetches the seckill goods again and re-inserts the board stored by the last board-list
        // response.
        getSeckillData();
    }


    /**
     * Safe before initView has run, since a null adapter is skipped.
     */
    public void stopVideoPlaying() {
        if (mAdapter != null) {
            mAdapter.stopPlaying();
        }
    }
}
