/*
 * Hosts the app's three bottom tabs (home, discovery, my-center) and the unread-message badge
 * above them. onCreate builds the radio buttons and fragments in matching order and hands both
 * lists to FragmentTabAdapter, which hides, shows or adds fragments on each check change. It then
 * selects the saved or first tab, and 500 ms later runs the cached update check. EventBus events
 * drive the badge, forced logout and login refresh, and initNewSysMsg fetches the counts and posts
 * the event that updates the badge. Lifecycle calls are forwarded to the current tab's fragment,
 * and a back press goes to a top YoujiInfoFragment or otherwise needs a second press within 2
 * seconds.
 */
package com.lordara.lordara.ui.base;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.hyphenate.chat.EMClient;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.cache.MsgNumCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.UpdateHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.AppVersion;
import com.lordara.lordara.runtimepermissions.PermissionsManager;
import com.lordara.lordara.runtimepermissions.PermissionsResultAction;
import com.lordara.lordara.ui.discovery.DiscoveryFragment;
import com.lordara.lordara.ui.home.HomeFragment;
import com.lordara.lordara.ui.my.MyNewFragment;
import com.lordara.lordara.ui.youji.YoujiInfoFragment;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

public class MainActivity extends BaseActionBarActivity {

    /**
     * Created in initTabs from the same fragment and button lists; onResume and onPause check it
     * for null before using it.
     */
    private FragmentTabAdapter tabAdapter;
    /**
     * Tab fragments in tab order (0 home, 1 discovery, 2 my-center); this same list object is
     * handed to the adapter, so changing it changes the adapter's tabs.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();
    private List<RadioButton> radioButtons = new ArrayList<RadioButton>();
    private HomeFragment homeFragment;
    private ImageView newMsgImage;
    /**
     * Status bar height returned by StatusBarUtil in setSystemBarStyle, exposed through getHeight.
     */
    private int height;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one; the home tab then
        // reloads its data, which is skipped if initTabs has not run yet.
        setIntent(intent);
        if (homeFragment != null) homeFragment.refreshData();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the index written by onSaveInstanceState; showTab only re-syncs the radio buttons
        // and currentTab, because onCreate has already switched the fragments.
        int currentIndex = savedInstanceState.getInt("currentIndex");
        tabAdapter.showTab(currentIndex);
    }

    public int getHeight() {
        return height;
    }

    @Override
    protected void setSystemBarStyle() {
        height = StatusBarUtil.setColorTranslucentWhiteStatusBar(this, 0);
        if (height > 0) {

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current tab index so onCreate and onRestoreInstanceState can
        // reselect it after recreation.
        outState.putInt("currentIndex", tabAdapter.getCurrentTab());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the onEventMainThread handlers only
        // run while this activity exists.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_main);
        setSystemBarStyle();
        newMsgImage = (ImageView) findViewById(R.id.new_msg_image);
        // initTabs must run before either branch below, because both branches go through
        // tabAdapter.
        initTabs();
        if (savedInstanceState != null) {
            int currentIndex = savedInstanceState.getInt("currentIndex");
            // After recreation the manager brings back the old tab fragments, while initTabs has
            // just created new instances; removing every restored fragment keeps the old ones from
            // staying in the container alongside the new ones.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragmentTransaction.remove(fragment);
            }
            fragmentTransaction.commitAllowingStateLoss();
            // Selects the saved tab through the adapter as if its button had been checked; for
            // example, saved index 2 maps to mycenter_radio and back to index 2.
            tabAdapter.onCheckedChanged(tabAdapter.getCheckedId(currentIndex));
        } else {
            tabAdapter.onCheckedChanged(tabAdapter.getCheckedId(0));
        }

        // Runs the update check on the main thread 500 ms after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppVersion updateVersion = ACacheUtil.getInstance().getAppVersion();
                // Work only happens when a cached version exists and is newer than the installed
                // version code, or when nothing is cached; a cached version that is not newer does
                // nothing.
                if (updateVersion != null && AppUtils.getVersionCode(MainActivity.this) < updateVersion.version) {
                    int checkDay = ACacheUtil.getInstance().getInt("checkDay");
                    int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                    // When the dialog was already shown today (checkDay equals today's day of
                    // year) and the update is not forced, only checkUpdate runs; otherwise the
                    // dialog is shown and today is recorded. Example: installed 10, cached 12,
                    // force 0, dialog shown earlier today gives checkUpdate; with force 1 the
                    // dialog appears on every launch.
                    if (checkDay == today && updateVersion.force != 1) {
                        if (checkDay == today) {
                            new UpdateHelper().checkUpdate(MainActivity.this);
                        }
                    } else {
                        UpdateHelper updateHelper = new UpdateHelper();
                        updateHelper.initData(MainActivity.this);
                        updateHelper.showUpdateDialog(updateVersion);
                        ACacheUtil.getInstance().putInt("checkDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
                    }
                } else if (updateVersion == null) {
                    new UpdateHelper().checkUpdate(MainActivity.this);
                }
            }
        }, 500);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissions() {
        // Asks for each manifest permission not yet granted; the system's answer comes back
        // through onRequestPermissionsResult to PermissionsManager.
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this,
                new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                    }

                    @Override
                    public void onDenied(String permission) {
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    private void initTabs() {
        // Both lists are cleared first so a repeat call does not append a second set; button order
        // must match fragment order and the id-to-index mapping in getCheckedIndex.
        radioButtons.clear();
        fragments.clear();
        RadioButton home = (RadioButton) findViewById(R.id.home_radio);
        radioButtons.add(home);

        RadioButton discovery = (RadioButton) findViewById(R.id.discovery_radio);
        radioButtons.add(discovery);

        RadioButton my = (RadioButton) findViewById(R.id.mycenter_radio);
        radioButtons.add(my);

        //实例化各个需要显示的fragment
        homeFragment = new HomeFragment();
        fragments.add(homeFragment);
        fragments.add(new DiscoveryFragment());
        fragments.add(new MyNewFragment());

        //实例化FragmentTabAdapter
        tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content, radioButtons);
    }

    public void initNewSysMsg() {
        // Requests the read and unread system-message counts with the user's token, and handles
        // the result only on a success status.
        new HttpHelper(this).post(Request.getRequset("/message/user_message_count"), new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    int message_not_read_count = JSONUtil.getInt(response.jSON(), "message_not_read_count");
                    int message_read_count = JSONUtil.getInt(response.jSON(), "message_read_count");
                    MsgNumCacheUtil.getInstance().setNewSysMsgCount(message_not_read_count);
                    // Example: 3 unread and 7 read give a total of 10; if the cached last total
                    // differs from 10, the count the badge reads is set to 3, otherwise it keeps
                    // its value.
                    int lastSysMsgCount = message_not_read_count + message_read_count;
                    if (MsgNumCacheUtil.getInstance().getLastSysMsgCount() != lastSysMsgCount) {
                        MsgNumCacheUtil.getInstance().setNewSysMsgMyCount(message_not_read_count);
                    }
                    // Type 4 is the event type the badge handler below acts on, so posting it
                    // refreshes the badge.
                    EventBus.getDefault().post(new AppBusEvent.RedIconNew(4, message_not_read_count));
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                // Uses the base class's loginUser; refreshLoginView only calls this method when a
                // token exists.
                params.put("token", loginUser.tk);
                return params;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(AppBusEvent.RedIconNew event) {
        // Only type 4 events change the badge. The badge reads the cached counts, not the event's
        // fields, and shows when the chat, new-friend or system-message count is above zero;
        // INVISIBLE keeps its layout space.
        if (event.type == 4) {
            int count = MsgNumCacheUtil.getInstance().getChatCount();
            int newFriendCount = MsgNumCacheUtil.getInstance().getNewFriendMyCount();
            int newSysMsgCount = MsgNumCacheUtil.getInstance().getNewSysMsgMyCount();
            if (newSysMsgCount > 0 || newFriendCount > 0 || count > 0) {
                newMsgImage.setVisibility(View.VISIBLE);
            } else {
                newMsgImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected boolean isFinishControl() {
        return false;
    }

    public void onEventMainThread(AppBusEvent.Logout logout) {
        // Forced logout clears the cache and the stored user and signs out of chat and analytics.
        // It then shows a dialog that cannot be cancelled, so one of its buttons must be chosen:
        // the negative one calls doLogout, the positive one doFinish.
        ACacheUtil.getInstance().clear();
        SharePrefUtil.getInstance().saveLoginUser(null);
        EMClient.getInstance().logout(true);
        MobclickAgent.onProfileSignOff();
        DialogImpl.getInstance().showDialog(this, null, "账号在其它地方登录",
                "直接退出", "重新登录", new DialogCallBack() {
                    @Override
                    public void onClick(int what) {
                        switch (what) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                OutingApplication.getInstance().doLogout(MainActivity.this, true);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                OutingApplication.getInstance().doFinish();
                                break;
                        }
                    }
                }).setCancelable(false);
    }

    public void onEventMainThread(AppBusEvent.UserEvent event) {
        // Type 6 reloads the stored user and rebuilds the badge state from it.
        if (event.type == 6) {
            loginUser = SharePrefUtil.getInstance().getLoginUser();
            refreshLoginView();
        }
    }

    private void refreshLoginView() {
        // Without a user or token, the three cached counts are zeroed and the badge is hidden;
        // otherwise the counts are fetched, and the badge is updated through the type 4 event.
        if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
            MsgNumCacheUtil.getInstance().setChatCount(0);
            MsgNumCacheUtil.getInstance().setNewFriendMyCount(0);
            MsgNumCacheUtil.getInstance().setNewSysMsgMyCount(0);
            newMsgImage.setVisibility(View.INVISIBLE);
        } else {
            initNewSysMsg();
        }
    }

    /**
     * 用来计算返回键的点击间隔时间
     */
    long exitTime = 0;

    @Override
    public void onBackPressed() {
        // When the back stack is not empty and the last fragment the manager lists is a
        // YoujiInfoFragment, the press is handed to that fragment and the exit logic is skipped.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments.get(fragments.size() - 1) instanceof YoujiInfoFragment) {
                ((YoujiInfoFragment) fragments.get(fragments.size() - 1)).onBackPressed();
                return;
            }
        }

        //System.currentTimeMillis()无论何时调用，肯定大于2000
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            // A press more than 2000 ms after the last recorded one shows a hint and restarts the
            // window. For example, presses at 10000 and 11500 ms send the app to the back, while
            // presses at 10000 and 12500 ms show the hint twice.
            AppUtils.showMsg(this, "再按一次退出应用");
            exitTime = System.currentTimeMillis();
        } else {
            // moveTaskToBack keeps the activity alive in the background instead of finishing it.
            this.moveTaskToBack(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the activity's resume on to the shown tab's fragment, the same call the adapter
        // makes when it shows a hidden tab.
        if (tabAdapter != null && tabAdapter.getCurrentFragment() != null)
            tabAdapter.getCurrentFragment().onResume();
        userActive();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tabAdapter != null && tabAdapter.getCurrentFragment() != null)
            tabAdapter.getCurrentFragment().onPause();
    }

    /**
     * 统计在线用户数用
     */
    public void userActive() {
        // Posts the device id to the active-user statistics path on every resume; the response is
        // ignored.
        new HttpHelper(this).post(Request.getRequset("/outing/statistical/active"), new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {

            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("device_id", AppUtils.getImei(MainActivity.this));
                return params;
            }
        });
    }

    /**
     * Switches tabs by hiding the current fragment and showing or adding the selected one in
     * fragmentContentId, driven by its radio buttons' check changes. currentTab is -1 until the
     * first switch, and every list index must line up with getCheckedIndex.
     */
    static class FragmentTabAdapter implements CompoundButton.OnCheckedChangeListener {
        private List<Fragment> fragments; // 一个tab页面对应一个Fragment
        private List<RadioButton> radioButtons;
        private FragmentActivity fragmentActivity; // Fragment所属的Activity
        private int fragmentContentId; // Activity中所要被替换的区域的id

        private int currentTab = -1; // 当前Tab页面索引

        private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener; // 用于让调用者在切换tab时候做一些特殊操作

        public FragmentTabAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments, int fragmentContentId, List<RadioButton> radioButtons) {
            this.fragments = fragments;
            this.radioButtons = radioButtons;
            this.fragmentActivity = fragmentActivity;
            this.fragmentContentId = fragmentContentId;

            // Because the adapter listens on every button, any setChecked call, including those in
            // showTab, comes back through onCheckedChanged(CompoundButton, boolean).
            for (int i = 0; i < radioButtons.size(); i++) {
                RadioButton radioButton = radioButtons.get(i);
                radioButton.setOnCheckedChangeListener(this);
            }
        }

        public int getCheckedId(int checkedIndex) {
            // Unknown indexes fall back to the home button; getCheckedIndex is the inverse mapping
            // and likewise falls back to 0.
            int cheekedId = R.id.home_radio;
            switch (checkedIndex) {
                case 0:
                    cheekedId = R.id.home_radio;
                    break;
                case 1:
                    cheekedId = R.id.discovery_radio;
                    break;
                case 2:
                    cheekedId = R.id.mycenter_radio;
                    break;
            }
            return cheekedId;
        }

        public int getCheckedIndex(int checkedId) {
            int index = 0;
            switch (checkedId) {
                case R.id.home_radio:
                    index = 0;
                    break;
                case R.id.discovery_radio:
                    index = 1;
                    break;
                case R.id.mycenter_radio:
                    index = 2;
                    break;
            }
            return index;
        }

        public void onCheckedChanged(int cheekedId) {
            int index = getCheckedIndex(cheekedId);
            // Before the first switch currentTab is -1 and there is no fragment to pause or hide;
            // getCurrentFragment would fail on index -1.
            if (currentTab != -1)
                getCurrentFragment().onPause(); // 暂停当前tab

            Fragment fragment = fragments.get(index);
            if (fragment.isVisible()) {
                FragmentTransaction ft = obtainFragmentTransaction(index);
                if (currentTab != -1) ft.hide(getCurrentFragment());
                ft.commitAllowingStateLoss();
                fragment.onResume();
            } else {
                // A hidden fragment already in the container is shown and resumed by hand, because
                // show does not call onResume; a fragment never added is put into the container,
                // where its own lifecycle starts it.
                if (fragment.isAdded() && fragment.isHidden()) {
                    FragmentTransaction ft = obtainFragmentTransaction(index);
                    if (currentTab != -1) ft.hide(getCurrentFragment());
                    ft.show(fragment);
                    ft.commitAllowingStateLoss();
                    fragment.onResume();
                } else if (!fragment.isAdded()) {
                    FragmentTransaction ft = obtainFragmentTransaction(index);
                    if (currentTab != -1) ft.hide(getCurrentFragment());
                    ft.add(fragmentContentId, fragment);
                    ft.commitAllowingStateLoss();
                }
            }

            // The buttons and currentTab are updated only after the transaction, so
            // getCurrentFragment above still returned the previous tab.
            showTab(index); // 显示目标tab

            if (onRgsExtraCheckedChangedListener != null) {
                onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(radioButtons.get(index), index);
            }
        }

        private void showTab(int index) {
            for (int i = 0; i < fragments.size(); i++) {
                // Assumes radioButtons has at least as many entries as fragments.
                RadioButton radioButton = radioButtons.get(i);
                if (index == i) {
                    // The isChecked guard stops a loop: setChecked(true) fires this adapter's
                    // listener, which calls onCheckedChanged again. Unchecking the other buttons
                    // fires the listener with false, which it ignores.
                    if (!radioButton.isChecked()) {
                        radioButton.setChecked(true);
                    }
                } else {
                    radioButton.setChecked(false);
                }
            }
            currentTab = index; // 更新目标tab为当前tab
        }

        private FragmentTransaction obtainFragmentTransaction(int index) {
            FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
            return ft;
        }

        public int getCurrentTab() {
            return currentTab;
        }

        public Fragment getCurrentFragment() {
            // Throws while currentTab is -1, so a tab must have been selected first.
            return fragments.get(currentTab);
        }

        public OnRgsExtraCheckedChangedListener getOnRgsExtraCheckedChangedListener() {
            return onRgsExtraCheckedChangedListener;
        }

        public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
            this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the newly checked button triggers a switch; the button being unchecked is
            // ignored.
            if (isChecked) onCheckedChanged(buttonView.getId());
        }
    }

    static class OnRgsExtraCheckedChangedListener {
        /**
         * No-op hook called after each switch with the selected button and index; a caller
         * subclasses it and passes it to setOnRgsExtraCheckedChangedListener.
         */
        public void OnRgsExtraCheckedChanged(CompoundButton radioGroup, int index) {

        }
    }

}
