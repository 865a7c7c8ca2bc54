/*
 * Shows the "my" tab. A logged-out user sees a login prompt; a logged-in user sees a profile
 * header, a cover image and entry points to other screens. When the activity is created it binds
 * the views and builds either the logged-in or the logged-out state. In the logged-in state it
 * draws cached user and album data first, then sends three requests: profile, photo album and
 * system-message counts. Their callbacks update the shared fields loginUser, userAlbum and
 * lastSysMsgCount. EventBus events keep the message badge, cover image and user header in step
 * with other screens, and the MsgNumCacheUtil counters are shared with them.
 */
package com.lordara.lordara.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.UserAlbum;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.cache.MsgNumCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.UserViewHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.ui.bear.BearCourseListActivity;
import com.lordara.lordara.ui.bear.VoucherTabActivity;
import com.lordara.lordara.ui.collect.CollectTabActivity;
import com.lordara.lordara.ui.feed.FeedTabActivity;
import com.lordara.lordara.ui.msg.MsgActivity;
import com.lordara.lordara.ui.order.OrderAllListActivity;
import com.lordara.lordara.ui.photo.UserAlbumPicsActivity;
import com.lordara.lordara.ui.setting.SettingActivity;
import com.lordara.lordara.ui.user.LoginActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.CircularImage;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

public class MyNewFragment extends BaseFragment {

    private View noLoginLayout;
    private View userLayout;
    private CircularImage headImage;
    private ImageView headImageIco;
    private ImageView sexImage;
    private TextView usernameText;
    private TextView contentText;
    private ImageView myHeaderImage;
    private View bearLayout;
    private View voucherLayout;
    private View msgLayout;
    private View collectLayout;
    private View orderLayout;
    private View feedLayout;
    private ImageButton settingButton;
    private TextView msgRedText;
    /**
     * Filled first from ModelCacheUtil, then replaced by the album request result or a UserEvent
     * of type 4. It is read by initCoverImage and passed to UserInfoActivity.
     */
    private UserAlbum userAlbum;
    /**
     * Read plus unread system messages from the last count response. It is compared with the
     * cached total to decide whether unread messages count as new. Example: 2 unread + 5 read
     * gives 7.
     */
    private int lastSysMsgCount;
    /**
     * Set to true when an order status screen is launched or a RedIconNew type 5 event arrives,
     * and cleared in onResume.
     */
    private boolean orderCountRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view. The cast
        // needs the layout root to be a FrameLayout.
        return (FrameLayout) inflater.inflate(R.layout.fragment_my_new, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration must come before refreshLoginView, because that method posts RedIconNew(4)
        // and this fragment's own handler redraws msgRedText. initView must also run first so
        // msgRedText exists.
        EventBus.getDefault().register(this);
        initView();

        // The host must be MainActivity or the cast fails. A positive height becomes the setting
        // button's top margin in pixels; zero or less keeps the layout's margin.
        int height = ((MainActivity) mActivity).getHeight();
        if (height > 0) {
            FrameLayout.LayoutParams lp_setting_btn = (FrameLayout.LayoutParams) settingButton.getLayoutParams();
            lp_setting_btn.topMargin = height;
        }

        refreshLoginView();
    }

    /**
     * The logged-in branch draws from local data at once (the stored user and the album cached
     * under the ui key), then requests fresh data. hideLoading is called straight after the
     * requests are issued.
     */
    private void refreshLoginView() {
        if (loginUser != null && !TextUtils.isEmpty(loginUser.tk)) {
            noLoginLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.VISIBLE);
            initUserData(loginUser);
            showLoading();
            // Makes the type 4 handler below recompute the badge from the cached counters before
            // any new count arrives.
            EventBus.getDefault().post(new AppBusEvent.RedIconNew(4));
            getUserInfo();
            // The cache key is the ui value turned into a string, the same key getPictureList
            // saves under.
            userAlbum = ModelCacheUtil.getInstance().getUserAlbum("" + loginUser.ui);
            if (userAlbum != null) {
                initCoverImage();
            }
            getPictureList();
            hideLoading();
            initNewSysMsg();
        } else {
            // Logged out: the cover falls back to the default drawable and all message counters,
            // including the stored total, are reset. A later login then compares against zero.
            myHeaderImage.setImageResource(R.drawable.userinfo_head_img_bg);
            noLoginLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.GONE);
            MsgNumCacheUtil.getInstance().setChatCount(0);
            MsgNumCacheUtil.getInstance().setNewFriendMyCount(0);
            MsgNumCacheUtil.getInstance().setNewSysMsgMyCount(0);
            lastSysMsgCount = 0;
            MsgNumCacheUtil.getInstance().setLastSysMsgCount(lastSysMsgCount);
            msgRedText.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    protected View getLoadingTargetView() {
        // Loading indicators from the base class cover root_layout.
        return (View) mainView.findViewById(R.id.root_layout);
    }

    /**
     * Each lookup result is used without a null check, so the layout must contain every id listed
     * here.
     */
    private void initView() {
        noLoginLayout = (View) mainView.findViewById(R.id.user_no_login_layout);
        headImage = (CircularImage) mainView.findViewById(R.id.head_image);
        // A 3 dp border, converted to pixels for the current screen density.
        headImage.setBorderWidth(AppUtils.dpToPx(3));

        headImageIco = (ImageView) mainView.findViewById(R.id.head_image_small_iv);
        sexImage = (ImageView) mainView.findViewById(R.id.sex_image);
        myHeaderImage = (ImageView) mainView.findViewById(R.id.my_header_image);
        usernameText = (TextView) mainView.findViewById(R.id.username_text);
        contentText = (TextView) mainView.findViewById(R.id.label_text);
        userLayout = (View) mainView.findViewById(R.id.user_layout);
        feedLayout = (View) mainView.findViewById(R.id.feed_layout);
        orderLayout = (View) mainView.findViewById(R.id.order_layout);
        bearLayout = (View) mainView.findViewById(R.id.bear_layout);
        msgLayout = (View) mainView.findViewById(R.id.msg_layout);
        collectLayout = (View) mainView.findViewById(R.id.collect_layout);
        voucherLayout = (View) mainView.findViewById(R.id.voucher_layout);
        settingButton = (ImageButton) mainView.findViewById(R.id.setting_button);
        msgRedText = (TextView) mainView.findViewById(R.id.msg_red_text);

        // One shared listener handles every view and dispatches on the view id.
        orderLayout.setOnClickListener(buttonOnClickListener);
        bearLayout.setOnClickListener(buttonOnClickListener);
        voucherLayout.setOnClickListener(buttonOnClickListener);
        msgLayout.setOnClickListener(buttonOnClickListener);
        collectLayout.setOnClickListener(buttonOnClickListener);
        settingButton.setOnClickListener(buttonOnClickListener);
        feedLayout.setOnClickListener(buttonOnClickListener);
        myHeaderImage.setOnClickListener(buttonOnClickListener);
        headImage.setOnClickListener(buttonOnClickListener);
        noLoginLayout.setOnClickListener(buttonOnClickListener);
    }

    private void initCoverImage() {
        if (userAlbum != null) {
            // The "media" tag and the fallback drawable are passed through to ImageCacheUtil along
            // with the album's cover URL.
            ImageCacheUtil.bindImage(mActivity, myHeaderImage, userAlbum.getCover_url(), "media",
                    R.drawable.userinfo_head_img_bg);
        }
    }

    /**
     * Only the setting button skips the login check. Every other tap calls checkLoginStatus, which
     * reloads loginUser and opens LoginActivity if needed. noLoginLayout and myHeaderImage have no
     * case below, so a tap on them only runs that check: a logged-out user goes to login and a
     * logged-in user gets nothing.
     */
    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Short-circuit order matters: for the setting button checkLoginStatus never runs, so
            // no login screen is opened.
            if (view.getId() == R.id.setting_button || checkLoginStatus()) {
                switch (view.getId()) {

                    case R.id.head_image: {
                        Intent intent = new Intent(mActivity, UserInfoActivity.class);
                        // loginUser is non-null here because checkLoginStatus just reloaded it and
                        // returned true.
                        intent.putExtra("ui", loginUser.ui);
                        if (userAlbum != null) {
                            intent.putExtra("userAlbum", userAlbum);
                        }
                        startActivity(intent);
                    }
                    break;
                    case R.id.setting_button: {
                        Intent intent = new Intent(mActivity, SettingActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.order_wait_pay_button: {
                        //待支付
                        Intent intent = new Intent(mActivity, OrderAllListActivity.class);
                        // The flag is raised before the list opens. The number put under "status"
                        // picks which order list OrderAllListActivity shows.
                        orderCountRefresh = true;
                        intent.putExtra("status", 1);
                        startActivity(intent);
                    }
                    break;
                    case R.id.order_pay_button: {
                        //已支付
                        Intent intent = new Intent(mActivity, OrderAllListActivity.class);
                        orderCountRefresh = true;
                        intent.putExtra("status", 3);
                        startActivity(intent);
                    }
                    break;
                    case R.id.order_refunding_button: {
                        //退款中
                        Intent intent = new Intent(mActivity, OrderAllListActivity.class);
                        orderCountRefresh = true;
                        intent.putExtra("status", 7);
                        startActivity(intent);
                    }
                    break;
                    case R.id.order_layout: {
                        Intent intent = new Intent(mActivity, OrderAllListActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.collect_layout: {
                        Intent intent = new Intent(mActivity, CollectTabActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.feed_layout: {
                        Intent intent = new Intent(mActivity, FeedTabActivity.class);
                        // Started through the activity rather than the fragment, so any result
                        // goes to the activity's onActivityResult, not this fragment's.
                        mActivity.startActivity(intent);
                    }
                    break;
                    case R.id.wallet_layout: {
                        Intent intent = new Intent(mActivity, WalletActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.order_finish_button: {
                        //已完成
                        Intent intent = new Intent(mActivity, OrderAllListActivity.class);
                        orderCountRefresh = true;
                        intent.putExtra("status", 11);
                        startActivity(intent);
                    }
                    break;
                    case R.id.bear_layout: {
                        Intent intent = new Intent(mActivity, BearCourseListActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.voucher_layout: {
                        Intent intent = new Intent(mActivity, VoucherTabActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.msg_layout: {
                        // Opening messages clears all three badge counters. The total is stored
                        // only when a count response has set it. Example: if the stored total
                        // becomes 7, a later response that still totals 7 leaves newSysMsgMyCount
                        // at zero, so the badge stays off until new messages arrive.
                        MsgNumCacheUtil.getInstance().setChatCount(0);
                        MsgNumCacheUtil.getInstance().setNewFriendMyCount(0);
                        MsgNumCacheUtil.getInstance().setNewSysMsgMyCount(0);
                        if (lastSysMsgCount != 0) {
                            MsgNumCacheUtil.getInstance().setLastSysMsgCount(lastSysMsgCount);
                        }
                        Intent intent = new Intent(mActivity, MsgActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.user_photo_num_tv:
                        Intent intent = new Intent(mActivity, UserAlbumPicsActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        }
    };


    private void initUserData(User item) {
        // ug 0 and 1 each show their own drawable; any other value hides the icon.
        if (item.ug == 0) {
            sexImage.setVisibility(View.VISIBLE);
            sexImage.setImageResource(R.drawable.user_sex_man_ic);
        } else if (item.ug == 1) {
            sexImage.setVisibility(View.VISIBLE);
            sexImage.setImageResource(R.drawable.user_sex_woman_ic);
        } else {
            sexImage.setVisibility(View.GONE);
        }
        int role = UserUtil.getUserRole(item);
        // Avatar, small icon, name and label text come from UserViewHelper, based on the role that
        // UserUtil derives from the user.
        new UserViewHelper(headImage, headImageIco, usernameText, contentText).initData(mActivity, role, item);
    }


    private boolean checkLoginStatus() {
        boolean status = true;
        // Reloaded from preferences on every click, so a login or logout done elsewhere is seen
        // here. The shared field that later requests read is overwritten.
        this.loginUser = SharePrefUtil.getInstance().getLoginUser();
        // A missing stored user or one with an empty token is sent to login, and only then is
        // false returned.
        if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
            status = false;
            //登录页面
            Intent intent = new Intent(mActivity, LoginActivity.class);
            mActivity.startActivity(intent);
            mActivity.overridePendingTransition(R.anim.in_from_bottom, R.anim.alpha_out_exit);
        }
        return status;
    }

    private void getUserInfo() {
        // Parsing runs in doInBackground and the result is handed to doInUI through the listener's
        // user field. On success the screen shows the fresh user.
        new HttpHelper(mActivity).get(Request.getRequset("/users/show/"),
                new AbstractHttpListener() {
                    User user;

                    @Override
                    public void doInBackground(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            user = response.modelFrom(User.class, "user");
                            // The tk, refresh_token and hxpw of the current loginUser are copied
                            // onto the parsed user. The saved and shown user then keeps the
                            // current values, whatever the response held for them.
                            user.tk = loginUser.tk;
                            user.refresh_token = loginUser.refresh_token;
                            user.hxpw = loginUser.hxpw;
                            // Only a non-cached response is written back to preferences, so a
                            // cached copy never overwrites the stored user.
                            if (!response.isCache()) {
                                SharePrefUtil.getInstance().saveLoginUser(user);
                            }
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            loginUser = user;
                            initUserData(user);
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        // The tk value is read when the parameters are built, so it must be set
                        // when the request goes out.
                        params.put("token", loginUser.tk);
                        return params;
                    }

                });
    }


    /**
     * 获取用户图片列表
     */
    private void getPictureList() {
        // The raw result is parsed with Gson into a UserAlbum. On success the cover is redrawn; on
        // failure the server message is shown in the centre of the screen.
        new HttpHelper(mActivity).post(Request.getRequset("/gallery/photo/list"),
                new AbstractHttpListener() {

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        return params;
                    }

                    @Override
                    public void doInBackground(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            // userAlbum is replaced even by a cached response, but only a
                            // non-cached result is written to ModelCacheUtil under the ui key.
                            userAlbum = new Gson().fromJson(response.result, UserAlbum.class);
                            if (userAlbum != null && !response.isCache()) {
                                ModelCacheUtil.getInstance().saveUserAlbum("" + loginUser.ui, userAlbum);
                            }
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            initCoverImage();
                        } else {
                            AppUtils.showMsgCenter(mActivity, response.getMsg());
                        }

                    }


                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 18 with an OK result fetches the profile again; every other result is
        // ignored.
        if (resultCode == LoginActivity.RESULT_OK) {
            switch (requestCode) {
                case 18: {
                    getUserInfo();
                }
                break;
            }
        }
    }

    //获取系统消息个数
    public void initNewSysMsg() {
        // Skipped with no login, so the count is only asked for a user with a non-empty tk. This
        // method also runs on every onResume.
        if (this.loginUser != null && !TextUtils.isEmpty(loginUser.tk)) {
            new HttpHelper(mActivity).post(Request.getRequset("/message/user_message_count"),
                    new AbstractHttpListener() {
                        @Override
                        public void doInUI(Request request, Response response) {
                            if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                int message_not_read_count = JSONUtil.getInt(response.jSON(), "message_not_read_count");
                                int message_read_count = JSONUtil.getInt(response.jSON(), "message_read_count");
                                MsgNumCacheUtil.getInstance().setNewSysMsgCount(message_not_read_count);
                                // Example: 2 unread and 5 read give a total of 7. If the cached
                                // total is 4, newSysMsgMyCount becomes 2 and the badge shows. If
                                // the cached total is 7, nothing changes.
                                lastSysMsgCount = message_not_read_count + message_read_count;
                                if (MsgNumCacheUtil.getInstance().getLastSysMsgCount() != lastSysMsgCount) {
                                    MsgNumCacheUtil.getInstance().setNewSysMsgMyCount(message_not_read_count);
                                }
                                // This fragment also gets this type 4 event and rebuilds its badge
                                // from the counters just updated.
                                EventBus.getDefault().post(new AppBusEvent.RedIconNew(4, message_not_read_count));
                            }
                        }

                        @Override
                        public TreeMap<String, Object> getParams(Request request) {
                            TreeMap<String, Object> params = new TreeMap<String, Object>();
                            params.put("token", loginUser.tk);
                            return params;
                        }
                    });
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Any pending order refresh flag is cleared each time the fragment resumes.
        if (orderCountRefresh) {
            orderCountRefresh = false;
        }
        // Re-counting on every resume lets the badge catch up after MsgActivity or any other
        // screen returns.
        initNewSysMsg();
    }

    public void onEventMainThread(AppBusEvent.RedIconNew event) {
        // Type 5 only raises the order flag. Type 4 turns the badge on when any of the three
        // counters is above zero; INVISIBLE keeps the badge's space in the layout.
        if (event.type == 5) {
            orderCountRefresh = true;
        } else if (event.type == 4) {
            int count = MsgNumCacheUtil.getInstance().getChatCount();
            int newFriendCount = MsgNumCacheUtil.getInstance().getNewFriendMyCount();
            int newSysMsgCount = MsgNumCacheUtil.getInstance().getNewSysMsgMyCount();
            if (newSysMsgCount > 0 || newFriendCount > 0 || count > 0) {
                msgRedText.setVisibility(View.VISIBLE);
            } else {
                msgRedText.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onEventMainThread(AppBusEvent.UserEvent event) {
        // Type 3 applies only to the logged-in user's own ui. The current tk, refresh_token and
        // hxpw are copied onto the event's user before it replaces loginUser. It is shown at once,
        // then refreshed from the server.
        if (event.type == 3 && event.user != null && loginUser != null && loginUser.ui == event.user.ui) {
            event.user.tk = loginUser.tk;
            event.user.refresh_token = loginUser.refresh_token;
            event.user.hxpw = loginUser.hxpw;
            loginUser = event.user;
            initUserData(loginUser);
            getUserInfo();
        } else if (event.type == 4) {
            // Type 4 carries a new album; its cover is drawn at once without a request.
            userAlbum = event.userAlbum;
            initCoverImage();
        } else if (event.type == 6) {
            // Type 6 rebuilds the whole screen from the stored login user. It covers both login
            // and logout, since refreshLoginView chooses the branch.
            loginUser = SharePrefUtil.getInstance().getLoginUser();
            refreshLoginView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register call in onActivityCreated so the bus stops sending events to this
        // fragment.
        EventBus.getDefault().unregister(this);
    }
}
