package com.lordara.lordara.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.hyphenate.chat.EMClient;
import com.lordara.libs.AppContainer;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.cache.MsgNumCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.cache.YoujiCache;
import com.lordara.lordara.helper.PushHelper;
import com.lordara.lordara.ui.user.LoginActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: sets up the shared container, the chat SDK and the image host list, and keeps
 * the open screens so they can be closed together.
 */
public class OutingApplication extends Application {

    private static OutingApplication instance;

    /**
     * Open screens by simple class name; BaseActionBarActivity adds and removes itself.
     */
    public Map<String, Activity> activityMap = new HashMap<String, Activity>();
    /**
     * City id the activity list starts from.
     */
    public int city;
    /**
     * Last measured soft keyboard height in px, 0 until a screen measures it.
     */
    public int keyboardHeight;

    public static OutingApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContainer.getInstance().initApplication(this);
        // Initialises the chat SDK and registers its connection, message and group listeners.
        PushHelper.getInstance().init(this);
        ImageCacheUtil.initQiniuHost();
    }

    /**
     * Finishes every open screen. The map is only read while finishing, so each screen still
     * counts the others and none of them starts MainActivity in its place.
     */
    public void doFinish() {
        for (Activity activity : new ArrayList<Activity>(activityMap.values())) {
            activity.finish();
        }
        activityMap.clear();
    }

    /**
     * Signs out on this device: the stored user, the caches bound to that user and the chat
     * session are dropped, and the screens reload the (now empty) user. With toLogin the login
     * screen opens.
     */
    public void doLogout(Context context, boolean toLogin) {
        ACacheUtil.getInstance().clear();
        SharePrefUtil.getInstance().saveLoginUser(null);
        ModelCacheUtil.detoryInstance();
        MsgNumCacheUtil.detoryInstance();
        YoujiCache.detoryInstance();
        EMClient.getInstance().logout(true);
        EventBus.getDefault().post(new AppBusEvent.UserEvent(6));
        if (toLogin) {
            Intent intent = new Intent(context, LoginActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
