/*
 * Builds the discovery tab: a list whose header holds tiles that open web pages, travel-note
 * lists, media or outdoor activities, inside a pull frame fed by the main-board endpoint.
 * onActivityCreated inflates the header and adapter, starts an early fetch of travel-note
 * categories, then attaches the refresh and load-more handlers. The category list is kept in a
 * field so that a tap on a travel-note tile can map its fixed Chinese category name to a server
 * id. List pages arrive through getHomeList. Its background step parses the response into the
 * shared list field, and its UI step then replaces or appends the adapter's rows.
 */
package com.lordara.lordara.ui.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.YoujiCategoryInfo;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.MainBoard;
import com.lordara.lordara.ui.adapter.HomeAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.ui.knot.KnotWebViewActivity;
import com.lordara.lordara.ui.outdoors.OutdoorsListActivity;
import com.lordara.lordara.ui.user.LoginActivity;
import com.lordara.lordara.ui.youji.YoujiListActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DiscoveryFragment extends BaseFragment {

    private PullMoreListFrame mPullFrame;
    private LoadMoreListView mListView;

    private static DiscoveryFragment feedFragment;
    /**
     * Holds the last page parsed by getHomeList's background step; the UI step reads it
     * afterwards, so the two callbacks share it.
     */
    private List<MainBoard> list;
    private HomeAdapter mAdapter;
    /**
     * Sent as the "a" parameter on every main-board request.
     */
    private int cid = 1;
    private int screenHeight=AppUtils.getScreenHeight();//屏幕高度
    /**
     * Set in initView to three quarters of the screen width.
     */
    private int vHeight;

    /**
     * Stays null until the category request succeeds; startYoujiActivity fetches again while it is
     * null or empty.
     */
    private List<YoujiCategoryInfo> youjiCategoryInfos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(
                R.layout.fragment_discovery, container, false);
        // Adds the host activity's header height to the top padding so the list starts below that
        // header. The cast assumes the host is MainActivity, and a height of 0 or less leaves the
        // padding unchanged.
        if(getActivity() != null){
            int headHeight = ((MainActivity)getActivity()).getHeight();
            if(headHeight > 0){
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + headHeight, view.getPaddingRight(), view.getPaddingBottom());
            }
        }
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        getYoujiCategory();
        initListener();
    }
    private void getYoujiCategory() {
        HttpHelper httpHelper = new HttpHelper(mActivity);
        // POLICY_ON_NET_ERROR lets a cached answer stand in when the network fails. A status below
        // STATUS_SUCCESS shows the server's message and keeps any categories loaded earlier.
        httpHelper.post(Request.getRequset("/youji/category/list"), CachePolicy.POLICY_ON_NET_ERROR, new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                if(response.getSuccess() >= Constants.STATUS_SUCCESS){
                    youjiCategoryInfos = response.listFrom(YoujiCategoryInfo.class, "category_list");
                }else {
                    AppUtils.showMsgCenter(mActivity,response.getMsg());
                }
            }
            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String,Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                return params;
            }
        });
    }
    protected void initView() {
        // For example, a screen 1080 pixels wide gives 810.
        vHeight = AppUtils.getScreenWidth() * 3 / 4;
        mPullFrame = (PullMoreListFrame) mainView.findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setDividerHeight(0);
        View headerView = View.inflate(mActivity, R.layout.discovery_header, null);
        FrameLayout lessonvView = (FrameLayout) headerView.findViewById(R.id.lesson_layout);
        FrameLayout mediaView = (FrameLayout) headerView.findViewById(R.id.media_layout);
        FrameLayout youjiView = (FrameLayout) headerView.findViewById(R.id.youji_layout);
        // One listener serves every tile and branches on the id of the clicked view. The four
        // travel-note tiles differ only in the category name they pass.
        View.OnClickListener myClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.outing_lesson_layout://户外星球训练营
                        Intent intent1 = new Intent(mActivity, BearX5WebViewActivity.class);
                        intent1.putExtra("title","户外星球训练营");
                        intent1.putExtra("share",false);
                        intent1.putExtra("url","http://www.trailhub.example/app-h5/web-training-camp-list/outinglist.html");
                        startActivity(intent1);
                        break;
                    case R.id.lesson_layout://贝尔生存训练营
                        Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
                        intent.putExtra("title","贝尔生存训练营");
                        intent.putExtra("share",false);
                        intent.putExtra("url","http://www.trailhub.example/app-h5/web-new-training-list/index.html?type=bear");
                        startActivity(intent);
                        break;
                    case R.id.youji_layout_strategy://户外装备
                        startYoujiActivity("户外装备");
                        break;
                    case R.id.youji_layout_story://户外故事
                        startYoujiActivity("户外故事");
                        break;
                    case R.id.discovery_strategy_layout://户外攻略
                        startYoujiActivity("户外攻略");
                        break;
                    case R.id.youji_layout://户外资讯
                        startYoujiActivity("户外资讯");
                        break;
                    case R.id.discovery_shop_layout://商城
                        Intent intent4 = new Intent(mActivity, BearX5WebViewActivity.class);
                        intent4.putExtra("title","户外装备商城");
                        // The parameter map is empty, so createGetUrl builds the shop URL from the
                        // path alone.
                        TreeMap<String,String> params = new TreeMap<>();
                        intent4.putExtra("url",HttpHelper.createGetUrl("/shop-mobile/web-new-main/index.html",params));
                        startActivity(intent4);
                        break;
                    case R.id.media_layout://媒体
                        Intent intent2 = new Intent(mActivity, MediaActivity.class);
                        startActivity(intent2);
                        break;
                    case R.id.discovery_outing_layout:
                        // Opens the activity list only for a logged-in user; otherwise
                        // checkLoginStatus has already started the login screen.
                        if (checkLoginStatus()) {
                            Intent mIntent = new Intent(mActivity, OutdoorsListActivity.class);
                            startActivity(mIntent);
                        }
                        break;
                    case R.id.discovery_knot_layout:
                        Intent knotIntent = new Intent(mActivity, KnotWebViewActivity.class);
                        knotIntent.putExtra("title","绳结");
                        knotIntent.putExtra("share",false);
                        knotIntent.putExtra("url","http://www.trailhub.example/app-h5/web-knot-list/index.html");
                        startActivity(knotIntent);
                        break;
                }
            }
        };
        headerView.findViewById(R.id.discovery_outing_layout).setOnClickListener(myClickListener);
        headerView.findViewById(R.id.youji_layout_strategy).setOnClickListener(myClickListener);
        headerView.findViewById(R.id.youji_layout_story).setOnClickListener(myClickListener);
        headerView.findViewById(R.id.discovery_knot_layout).setOnClickListener(myClickListener);
        headerView.findViewById(R.id.outing_lesson_layout).setOnClickListener(myClickListener);
        headerView.findViewById(R.id.discovery_shop_layout).setOnClickListener(myClickListener);
        headerView.findViewById(R.id.discovery_strategy_layout).setOnClickListener(myClickListener);//户外攻略
        lessonvView.setOnClickListener(myClickListener);
        mediaView.setOnClickListener(myClickListener);
        youjiView.setOnClickListener(myClickListener);
        // The header is added before setAdapter and stays as the first row of the list.
        mListView.addHeaderView(headerView);
        mListView.setMyScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Stops adapter playback whenever scrolling comes to rest.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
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
     * 打开游记列表页面
     * @param category_name 游记分类的名字 一共四个：户外资讯 户外故事 户外装备 户外攻略
     */
    private void startYoujiActivity(String category_name) {
        // With no categories yet, it shows a failure message and starts a new fetch, so a later
        // tap can succeed.
        if(youjiCategoryInfos == null || youjiCategoryInfos.size() <= 0){
            AppUtils.showMsgCenter(mActivity,"获取游记分类失败");
            getYoujiCategory();
            return;
        }
        for (YoujiCategoryInfo youjiCategoryInfo : youjiCategoryInfos) {
            // Matches on the exact category text. The first match opens the list and returns; if
            // nothing matches, the loop ends and the failure message is shown.
            if (TextUtils.equals(youjiCategoryInfo.getCategory(), category_name)) {

                Intent intent = new Intent(mActivity, YoujiListActivity.class);
                intent.putExtra("category_id", Integer.valueOf(youjiCategoryInfo.getId()));
                intent.putExtra("category_name", category_name);
                mActivity.startActivity(intent);
                return;
            }
        }
        AppUtils.showMsgCenter(mActivity,"获取游记分类失败");
    }

    private boolean isItemViewLittleVisible(int itemY) {
        // Worked example with vHeight 810: limitMinY is 810/5*2 = 324 in integer steps, so an item
        // counts as visible when itemY > -486 and itemY is below screenHeight.
        final int limitMinY=vHeight/5*2;
        boolean isV= vHeight+itemY>limitMinY&&itemY<screenHeight;
        return isV;
    }

    private boolean checkLoginStatus() {
        // Reloads the saved user on every check, so a login made elsewhere is seen without
        // recreating the fragment.
        loginUser = SharePrefUtil.getInstance().getLoginUser();
        if (loginUser != null && !TextUtils.isEmpty(loginUser.tk)) {
            return true;
        } else {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            mActivity.startActivity(intent);
            // Slides the login screen in from the bottom.
            mActivity.overridePendingTransition(R.anim.in_from_bottom, R.anim.alpha_out_exit);
            return false;
        }
    }
    private void initListener() {
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                getHomeList(0, 0, CachePolicy.POLICY_NET_ONLY);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Always returns false, so a pull gesture never starts a refresh through this
                // handler.
                return false;
            }
        });
        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Reads the adapter's last id before the append request, which bypasses the cache.
                int time = mAdapter.getLastId();
                getHomeList(1, time, CachePolicy.POLICY_NOCACHE);
            }
        });
    }

    // loadType: 0 refreshes the list, anything else appends to it
    private void getHomeList(final int loadType, int time, CachePolicy cachePolicy) {
        HttpHelper httpHelper = new HttpHelper(mActivity);
        httpHelper.post(Request.getRequset("/mainboard/getlist"), cachePolicy, new AbstractHttpListener() {
            int listSize = 0;
            // Runs off the UI thread. A successful response with no "lmm" array becomes an empty
            // list instead of null.
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    list = response.listFrom(MainBoard.class, "lmm");

                    if (list == null) list = new ArrayList<MainBoard>();
                    listSize = list.size();
                }
            }

            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                // Any status of 1 or more counts as success. loadType 0 swaps in the new list and
                // ends the refresh animation; any other loadType appends to the current rows.
                if (1 <= status) {
                    if (loadType == 0) {
                        mAdapter.list = list;
                        mPullFrame.refreshComplete();
                    } else {
                        mAdapter.list.addAll(list);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    // On failure, a first-page load closes the refresh indicator unless the status
                    // is STATUS_NO_NET.
                    if (status != Constants.STATUS_NO_NET) {
                        if (loadType == 0) {
                            mPullFrame.refreshComplete();
                        }
                    }
                }
            }

            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> maps = new TreeMap<String, Object>();
                // loginUser is read when the request is built, so it must be set before any list
                // request is made.
                maps.put("tk", loginUser.tk);
                maps.put("a", cid);
                return maps;
            }
        });
    }

    @Override
    protected View getLoadingTargetView() {
        return mPullFrame;
    }

    /**
     * Replaces the base error screen with one whose retry button shows loading and fetches the
     * first page from the network; showNetError and showEmpty below follow the same pattern.
     */
    public void showError() {
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getHomeList(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void showNetError() {
        super.showNetError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getHomeList(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void showEmpty() {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getHomeList(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops video when the fragment leaves the foreground.
        stopVideoPlaying();
    }

    public void stopVideoPlaying() {
        if (mAdapter != null)
            mAdapter.stopPlaying();
    }

}
