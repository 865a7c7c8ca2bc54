/*
 * Wraps one private SharedPreferences file for app flags (first launch, message notice toggles),
 * the login phone, the logged-in User stored as Gson JSON, and a host-list string. Every setter
 * writes with apply(), so the value is visible in memory at once but written to disk
 * asynchronously. getLoginUser keeps the User in memory and reloads it from storage while it looks
 * incomplete. Other cache classes build their per-user keys from that user's ui.
 */
package com.lordara.lordara.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.model.User;

/**
 * SharedPreferences缓存类
 */
public class SharePrefUtil {
    private static SharePrefUtil instance;
    private SharedPreferences preferences;
    private User loginUser;

    /**
     * All values live in the private preferences file "LordaRa".
     */
    private SharePrefUtil() {
        if (preferences == null) {
            preferences = OutingApplication.getInstance().getSharedPreferences("LordaRa",
                    Context.MODE_PRIVATE);
        }
    }

    /**
     * Lazily created single instance; not synchronized, so the first call is expected on one
     * thread.
     */
    public static SharePrefUtil getInstance() {
        if (instance == null) {
            instance = new SharePrefUtil();
        }
        return instance;
    }

    /**
     * 是否已启动过
     *
     * @param firstEnterApp
     */
    public void setFirstEnterApp(boolean firstEnterApp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("firstIn", firstEnterApp);
        editor.apply();
    }

    public boolean isFirstEnterApp() {
        // Reads true until setFirstEnterApp(false) has been stored.
        return preferences.getBoolean("firstIn", true);
    }

    public void setNewMsg(boolean accept) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("newMsg", accept);
        editor.apply();
    }

    public boolean isNewMsg() {
        return preferences.getBoolean("newMsg", true);
    }

    public void setMsgSound(boolean accept) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("msgSound", accept);
        editor.apply();
    }

    public boolean isMsgSound() {
        return preferences.getBoolean("msgSound", true);
    }

    public void setMsgVibrator(boolean accept) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("msgVibrator", accept);
        editor.apply();
    }

    public boolean isMsgVibrator() {
        return preferences.getBoolean("msgVibrator", true);
    }

    public void setMsgDisturb(boolean accept) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("msgDisturb", accept);
        editor.apply();
    }

    public boolean isMsgDisturb() {
        // Do-not-disturb defaults to false, unlike the other message toggles, which default to
        // true.
        return preferences.getBoolean("msgDisturb", false);
    }

    /**
     * 登录相关
     */
    public String getLoginPhone() {
        return preferences.getString("phone", "");
    }

    public void setLoginPhone(String phone) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("phone", phone);
        editor.apply();
    }

    public User getLoginUser() {
        // Reloads from storage whenever the in-memory user is null, has ui 0 or has an empty tk,
        // so a logged-out state re-reads the preference on every call.
        if (loginUser == null || loginUser.ui == 0 || TextUtils.isEmpty(loginUser.tk)) {
            String userString = preferences.getString("loginUser", "");
            try {
                // An empty stored string makes Gson return null; a JsonSyntaxException is
                // swallowed, leaving the previous value, and the null check below then substitutes
                // an empty User, so this method never returns null.
                loginUser = new Gson().fromJson(userString, User.class);
            } catch (JsonSyntaxException e) {
            }
            if (loginUser == null) {
                loginUser = new User();
            }
        }
        return loginUser;
    }

    public void saveLoginUser(User loginUser) {
        this.loginUser = loginUser;

        Gson gson = new Gson();
        // A null user is written as a JSON string literal, which getLoginUser cannot parse as a
        // User, so reading it back falls through to a new empty User.
        String userString = gson.toJson(loginUser == null ? "" : (Object) loginUser);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("loginUser", userString);
        editor.apply();
    }

    /**
     * 七牛域名列表缓存
     */
    public String getQiuniuHost() {
        // Returns the stored host-list string, or an empty string when none was saved.
        return preferences.getString("qiuniuHostUrls", "");
    }

    public void setQiuniuHost(String qiuniuHostUrls) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("qiuniuHostUrls", qiuniuHostUrls);
        editor.apply();
    }
}
