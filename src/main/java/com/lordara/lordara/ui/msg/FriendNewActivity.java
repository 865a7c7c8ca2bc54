/*
 * Shows the logged-in user's incoming friend requests and offers ways to find or invite people.
 * onCreate wires the views, an empty FriendNewAdapter and the listeners, then loads the list from
 * /friend/applylist. A successful load clears the cached new-friend count, notifies other
 * subscribers over EventBus and fills the adapter. It then fetches leader profiles only for users
 * the adapter lacks. A failure shows a retryable error view if nothing is listed yet. The activity
 * stays registered on EventBus from onCreate to onDestroy, and it closes when a type 6 UserEvent
 * leaves no usable login token.
 */
package com.lordara.lordara.ui.msg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.cache.MsgNumCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.QQShareHelper;
import com.lordara.lordara.helper.WXShareHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.LeaderCheckInfosGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.FriendNewAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.user.UserCardActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;
import com.lordara.lordara.utils.UserUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class FriendNewActivity extends BaseBackTextActivity {
    /**
     * 列表View
     */
    private ListView mListView;

    private TextView friendNewText;
    /**
     * 自定义适配器
     */
    private FriendNewAdapter mAdapter;

    private TextView searchText;

    private TextView wxSearchButton;

    private TextView qqSearchButton;

    private TextView smsSearchButton;

    /**
     * Built in initView with a Handler created on the main thread; in this class it is used only
     * to fetch leader profiles.
     */
    private ModelGetHelper modelGetHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_friendnew);
        initView();
        // The adapter must exist before getFriendList runs, because both response paths touch
        // mAdapter.list: success replaces it and failure reads its size.
        mAdapter = new FriendNewAdapter(this, new ArrayList<User>());
        mListView.setAdapter(mAdapter);
        initListener();
        // The first load uses POLICY_ON_NET_ERROR; the retry in showError switches to
        // POLICY_NET_ONLY.
        getFriendList(CachePolicy.POLICY_ON_NET_ERROR);
    }

    /**
     * 初始化组件
     */
    private void initView() {
        initBackView();
        searchText = (TextView) findViewById(R.id.search_text);
        friendNewText = (TextView) findViewById(R.id.friendnew_text);
        wxSearchButton = (TextView) findViewById(R.id.wxsearch_button);
        qqSearchButton = (TextView) findViewById(R.id.qqsearch_button);
        smsSearchButton = (TextView) findViewById(R.id.smssearch_button);
        mListView = (ListView) findViewById(R.id.listview);

        titleText.setText("新的朋友");
        rightButton.setVisibility(View.GONE);

        modelGetHelper = new ModelGetHelper(this, new Handler());
    }

    /**
     * 初始化监听器
     */
    private void initListener() {
        View.OnClickListener myClickListener =new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.left_button:
                        closeInput();
                        finish();
                        break;
                    case R.id.search_text:
                        Intent intent = new Intent(FriendNewActivity.this, FriendSearchActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.wxsearch_button:
                        // Shares the app download page to WeChat with the logo decoded from
                        // resources and the current user's name (un) in the text; the trailing
                        // false and null are passed straight to WXShareHelper.
                        WXShareHelper.getInstance().shareWeb("http://a.app.qq.com/o/simple.jsp?pkgname=com.lordara.lordara#opened",
                                BitmapFactory.decodeResource(getResources(), R.drawable.logo_ic), "户外星球", loginUser.un + "邀请你加入户外星球", false, null);
                        break;
                    case R.id.qqsearch_button:
                    {
                        // The QQ share takes an image path rather than a bitmap. On each click the
                        // logo drawable is therefore converted to a bitmap and saved through
                        // BitmapUtil.saveBitmap, and that file's absolute path is passed on.
                        Drawable drawable = getResources().getDrawable(R.drawable.logo_ic);
                        // 将可绘制对象转换为位图
                        Bitmap bitmap=BitmapUtil.drawableToBitmap(drawable);
                        File file = BitmapUtil.saveBitmap(bitmap);
                        String imagePath = file.getAbsolutePath();
                        QQShareHelper.getInstance().shareToQQ(FriendNewActivity.this, "户外星球",
                                loginUser.un + "邀请你加入户外星球", "http://a.app.qq.com/o/simple.jsp?pkgname=com.lordara.lordara#opened", imagePath);
                    }
                        break;
                    case R.id.smssearch_button:
                        Intent intent1 = new Intent(FriendNewActivity.this, MobileActivity.class);
                        startActivity(intent1);
                        break;
                    default:
                        break;
                }
            }
        };

        leftButton.setOnClickListener(myClickListener);
        searchText.setOnClickListener(myClickListener);
        wxSearchButton.setOnClickListener(myClickListener);
        qqSearchButton.setOnClickListener(myClickListener);
        smsSearchButton .setOnClickListener(myClickListener);

        // 列表视图滚动监听
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItemPositon,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

        //item点击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {
                // Each row holds a User, so its id is passed to UserCardActivity under the "ui"
                // key.
                User item = (User) adapterView.getItemAtPosition(position);
                Intent intent = new Intent(FriendNewActivity.this, UserCardActivity.class);
                intent.putExtra("ui", item.ui);
                startActivity(intent);
            }
        });
    }

    /**
     * 获取好友申请列表
     * @param policy 缓存策略
     */
    private void getFriendList(final CachePolicy policy){
        HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/friend/applylist"), policy, new AbstractHttpListener() {
            // Set in doInBackground and read in doInUI. Both are guarded by the same success test,
            // and a null parse result is replaced by an empty list, so the UI branch never sees
            // null after a successful background pass.
            List<User> list;

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("tk", loginUser.tk);
                return params;
            }

            @Override
            public void doInBackground(Request request, Response response) {
                // Any status at or above STATUS_SUCCESS counts as success here and in doInUI.
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    list = response.listFrom(User.class, "fa");
                    if (list == null) {
                        list = new ArrayList<>();
                    }

                    // A successful load counts as having seen every request. The cached new-friend
                    // count is reset to 0, and type 4 FriendEvent and RedIconNew events are posted
                    // so other subscribers can refresh.
                    MsgNumCacheUtil.getInstance().setNewFriendCount(0);

                    EventBus.getDefault().post(new AppBusEvent.FriendEvent(4));
                    EventBus.getDefault().post(new AppBusEvent.RedIconNew(4));
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    // The header text is only made visible here and never hidden again, so it
                    // stays shown after a later empty result.
                    if (list.size() > 0) {
                        friendNewText.setVisibility(View.VISIBLE);
                    }
                    // The adapter's list is replaced rather than appended to, so each load shows
                    // exactly the latest response.
                    mAdapter.list = list;
                    mAdapter.notifyDataSetChanged();

                    // 获取领队简介
                    getLeaderCheckBeans(list);
                } else {
                    AppUtils.showMsgCenter(FriendNewActivity.this, response.getMsg());
                    // The full error view appears only when nothing is listed; with rows already
                    // showing, only the centred message appears.
                    if (mAdapter.list.size() == 0) {
                        showError();
                    }
                }
            }
        });
    }

    /**
     * 从服务器获取领队简介
     * @param list
     */
    private void getLeaderCheckBeans(List<User> list) {
        // User ids are converted to strings to match the adapter's cached profiles. For example,
        // with users 1, 2 and 3 and a cached profile for 2, the ids "1" and "3" are requested.
        ArrayList<String> waitGetUserIds = new ArrayList<>();
        for (User user : list) {
            if (UserUtil.getLeaderCheckBean(mAdapter.getLeaderCheckBeanArrayList(), user.ui + "") == null) {
                waitGetUserIds.add(user.ui + "");
            }
        }
        // If every user already has a profile, no request is made.
        if (!waitGetUserIds.isEmpty()) {
            modelGetHelper.getLeaderCheckBeans(waitGetUserIds, loginUser.tk, leaderCheckInfosGetListener);
        }
    }

    /**
     * 领队简介回调
     */
    private LeaderCheckInfosGetListener leaderCheckInfosGetListener = new LeaderCheckInfosGetListener() {
        @Override
        public void onGetleaderCheckInfos(List<LeaderCheckBean> leaderCheckBeans) {
            // Fetched profiles are handed to the adapter, and the list is redrawn so rows can show
            // them.
            mAdapter.addLeaderCheckInfos(leaderCheckBeans);
            mAdapter.notifyDataSetChanged();
        }
    };

    public void showError() {
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry shows the loading state and forces a network-only fetch of the same list.
                showLoading();
                getFriendList(CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void onEventMainThread(AppBusEvent.FriendEvent event) {
        // Type 5 is matched but does nothing here, and every other type is ignored.
        switch (event.type) {
            case 5:
                break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the register call in onCreate; without it the bus would keep delivering
        // events to the destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(AppBusEvent.UserEvent event) {
        switch (event.type) {
            case 6:
                // Type 6 reloads the loginUser field from SharePrefUtil before checking whether
                // the login is still usable.
                loginUser = SharePrefUtil.getInstance().getLoginUser();
                refreshLoginView();
                break;
        }
    }

    private void refreshLoginView() {
        // A null user or an empty token leaves nothing to send as tk, so the screen closes.
        if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
            finish();
        }
    }
}
