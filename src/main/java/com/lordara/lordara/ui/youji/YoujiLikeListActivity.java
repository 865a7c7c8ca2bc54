/*
 * Shows the paged list of users who liked one youji, given by the "youJiId" extra. Each request
 * posts to the like-list endpoint: an empty cursor means the first page and replaces the list, a
 * uid cursor appends the next page. Like uids not yet cached are fetched in one batch, and the
 * results go into userHashMap, which the adapter shares for drawing user details. Pull-down
 * refresh, load-more and the retry buttons on the error and empty views all go through
 * getLikeUserList. A FriendEvent of type 5 updates the cached user at the event's list position.
 */
package com.lordara.lordara.ui.youji;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.LikeBean;
import com.lordara.lordara.bean.LikeUserBean;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.listener.UsersGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.NewUserListAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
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
import java.util.TreeMap;

/**
 * YoujiLikeListActivity
 */
public class YoujiLikeListActivity extends BaseBackTextActivity {

    /**
     * The frame provides pull-to-refresh, and its list view is told about the frame so the two can
     * work together.
     */
    private PullMoreListFrame mPullFrame;
    private LoadMoreListView mListView;
    private NewUserListAdapter newUserListAdapter;
    /**
     * Like uid to User cache, shared by reference with the adapter so users that arrive later show
     * after notifyDataSetChanged.
     */
    private HashMap<String, User> userHashMap;
    private ModelGetHelper modelGetHelper;
    /**
     * Holds only the most recent page's response.
     */
    private LikeBean likeBean;
    private  String  youJiId;    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any request so FriendEvents are received for this screen's whole life;
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_pull_list);
        youJiId = getIntent().getStringExtra("youJiId");
        initView();
        initListener();
        showLoading();
        // An empty cursor requests the first page.
        getLikeUserList("");
    }

    private void initView() {
        initBackView();
        titleText.setText("赞列表");
        rightButton.setVisibility(View.GONE);

        mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setRefreshFrame(mPullFrame);
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                onPullDownToRefresh();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                                             View content, View header) {
                // Pull-down only starts when the list content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        content, header);
            }
        });
        // Load-more starts enabled and is enabled again on every pull-down refresh.
        mListView.setDoMoreEnable(true);
        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                onPullUpToRefresh();
            }
        });
        mListView.setDividerHeight(0);
        mListView.setSelector(R.drawable.list_selector_trans);

        modelGetHelper=new ModelGetHelper(this,new Handler());
        userHashMap = new HashMap<>();
        // The adapter starts with an empty list; each page's LikeUserBeans are added to its list
        // field directly.
        newUserListAdapter=new NewUserListAdapter(this,new ArrayList<>(),userHashMap);
        mListView.setAdapter(newUserListAdapter);

    }

    /**
     * lastUid is the paging cursor: empty for the first page, otherwise the adapter's last id,
     * sent as "uid".
     */
    private void    getLikeUserList(final String  lastUid)
    {
        HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/outing/like_sys/like_list"),
                new AbstractHttpListener() {
                    @Override
                    public void doInUI(Request request, Response response) {
                        // The loading view and the refresh indicator are cleared for every
                        // response, successful or not.
                        hideLoading();
                        mPullFrame.refreshComplete();
                        int resultCode = response.getSuccess();
                        if (resultCode == Constants.STATUS_SUCCESS) {

                            likeBean  = response.model(LikeBean.class);
                            if(likeBean != null) {

                                // A missing like list is replaced by an empty one so the loop and
                                // the size check below can run.
                                if(likeBean.getLike_list() == null){
                                    likeBean.setLike_list(new ArrayList<LikeUserBean>());
                                }

                                // Collects each non-empty uid that is neither cached nor already
                                // queued; e.g. uids [a, a, b] with b cached gives [a].
                                ArrayList<String> waitGetUserIds = new ArrayList<>();
                                for (LikeUserBean likeUserBean : likeBean.getLike_list()) {
                                    if (!TextUtils.isEmpty(likeUserBean.getLike_uid())) {
                                        if (!userHashMap.containsKey(likeUserBean.getLike_uid()))
                                            if (!waitGetUserIds.contains(likeUserBean.getLike_uid())) {
                                                waitGetUserIds.add(likeUserBean.getLike_uid());
                                            }
                                    }
                                }
                                if (!waitGetUserIds.isEmpty()) {
                                    // The user fetch is asynchronous; likeUsersGetListener fills
                                    // the cache and redraws once the users arrive.
                                    modelGetHelper.getUsers(waitGetUserIds, loginUser.tk, likeUsersGetListener);
                                }
                                // Only the first page clears earlier rows, so a refresh replaces
                                // the list and load-more appends to it.
                                if (TextUtils.isEmpty(lastUid)) {
                                    newUserListAdapter.list.clear();
                                }

                                newUserListAdapter.list.addAll(likeBean.getLike_list());newUserListAdapter.notifyDataSetChanged();
                                // An empty page marks the list as finished; any other page lets
                                // load-more ask again.
                                if (resultCode == Constants.STATUS_NO_DATA || likeBean.getLike_list().size() == 0) {
                                    mListView.doneNoData();
                                } else {
                                    mListView.doneMore();
                                }
                            }
                            else
                            {
                                // A success without a model shows the empty view, whose button
                                // reloads from the first page.
                                showEmpty();
                            }
                        } else {
                            // Any non-success code shows the server message and the error view
                            // with a retry.
                            AppUtils.showMsgCenter(YoujiLikeListActivity.this, response.getMsg());
                            showError();
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        // A TreeMap keeps the parameters ordered by key. The title joins "youji_"
                        // and the id, so id 42 gives "youji_42"; direction is always 1.
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        params.put("title", "youji_" + youJiId);
                        params.put("platform", "Android");
                        params.put("direction", 1);
                        if (!TextUtils.isEmpty(lastUid))
                            params.put("uid", lastUid);
                        return params;
                    }
                });
    }

    private void    initListener()
    {

    }

    /**
     * Load-more is enabled again here, and the list reloads from the first page.
     */
    public void onPullDownToRefresh()
    {
        mListView.setDoMoreEnable(true);
        getLikeUserList("");
    }

    public void onPullUpToRefresh()
    {
        // Asks for the page after the adapter's last id.
        getLikeUserList(newUserListAdapter.getLastId());
    }
    @Override
    protected View getLoadingTargetView() {

        return mPullFrame;
    }
    public  void showError()
    {
        // Retry shows the loading view and reloads from the first page.
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                onPullDownToRefresh();
            }
        });
    }

    public  void showEmpty()
    {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                onPullDownToRefresh();

            }
        });
    }
    /**
     * Users are keyed by their ui as a string, so keys match the like uids used for lookups.
     */
    private UsersGetListener likeUsersGetListener = new UsersGetListener() {
        @Override
        public void onGetUsers(List<User> users) {
            for (User user : users) {
                userHashMap.put(user.ui + "", user);
            }
            newUserListAdapter.notifyDataSetChanged();
        }
    };

    public void onEventMainThread(AppBusEvent.FriendEvent friendEvent) {

        // Only type 5 is handled: the like at the event's position is matched to its cached user,
        // whose isf is set to 3 before the list redraws. Nothing changes when that user is not
        // cached yet.
        if (friendEvent.type == 5) {
            LikeUserBean likeUserBean = (LikeUserBean) newUserListAdapter.getItem(friendEvent.position);
            User user = userHashMap.get(likeUserBean.getLike_uid());
            if (user != null) {
                    user.isf=3;

                newUserListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters after the base teardown so no more events reach this activity.
        EventBus.getDefault().unregister(this);
    }
}
