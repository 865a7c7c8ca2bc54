/*
 * Keeps one shared helper that refreshes the stored login tokens through the refresh endpoint and
 * merges overlapping calls. The first caller sends the request, and later callers only queue their
 * listener. When the response arrives, every queued listener gets the updated User or null, and
 * the queue is cleared so the next call sends a new request. A fail status also shows a message
 * and logs the user out.
 */
package com.lordara.lordara.helper;

import android.content.Context;
import android.text.TextUtils;

import com.lordara.libs.net.Response;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.bean.UserTokenInfo;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.UserLoginListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.AppUtils;

import java.util.ArrayList;
import java.util.TreeMap;

public class TokenManagerHelper {
    private static TokenManagerHelper instance;
    /**
     * A non-empty queue means a refresh request is in flight. Every queued listener is answered by
     * that request's response.
     */
    private ArrayList<UserLoginListener> userRefreshListeners = new ArrayList<>();

    /**
     * The instance is created on the first call, and the class lock guards its creation.
     */
    public static TokenManagerHelper getInstance() {
        if (instance == null) {
            synchronized (TokenManagerHelper.class) {
                if (instance == null) {
                    instance = new TokenManagerHelper();
                }
            }
        }
        return instance;
    }

    public void refreshUserToken(final Context activity, UserLoginListener userLoginListener) {
        final User loginUser = SharePrefUtil.getInstance().getLoginUser();
        // Without a stored user or either token, the listener gets null at once, without being
        // queued or sending a request.
        if (loginUser == null || TextUtils.isEmpty(loginUser.tk) || TextUtils.isEmpty(loginUser.refresh_token)) {
            userLoginListener.onPostUser(null);
            return;
        }
        userRefreshListeners.add(userLoginListener);
        // a refresh request is already running; the listener is called when it finishes
        if (userRefreshListeners.size() > 1) {
            return;
        }

        new HttpHelper(activity).post(Request.getRequset("/refresh/token/"), new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                if (status == Constants.STATUS_SUCCESS) {
                    UserTokenInfo refreshToken = response.modelFrom(UserTokenInfo.class, "refresh_token");
                    UserTokenInfo accessToken = response.modelFrom(UserTokenInfo.class, "access_token");
                    // The stored user is read again because it may have changed while the request
                    // ran. If it is gone, every listener gets null.
                    User loginUser = SharePrefUtil.getInstance().getLoginUser();
                    if (loginUser == null) {
                        callBackRefreshTokenListener(null);
                        return;
                    }
                    loginUser.tk = accessToken.getKey();
                    loginUser.refresh_token = refreshToken.getKey();
                    // The new tokens are saved before the listeners run, so any code they trigger
                    // reads the refreshed user.
                    SharePrefUtil.getInstance().saveLoginUser(loginUser);
                    callBackRefreshTokenListener(loginUser);
                } else if (status == Constants.STATUS_FAIL) {
                    AppUtils.showMsgCenter(activity, TextUtils.isEmpty(response.getMsg()) ? "登录状态错误" : response.getMsg());
                    callBackRefreshTokenListener(null);
                    // Listeners are answered with null before logout runs.
                    OutingApplication.getInstance().doLogout(activity, true);
                } else {
                    AppUtils.showMsgCenter(activity, response.getMsg());
                    callBackRefreshTokenListener(null);
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                // Sends the refresh token of the user read when this call began, not the one read
                // in doInUI.
                params.put("refresh_token", loginUser.refresh_token);
                return params;
            }
        });
    }

    /**
     * Answers every queued listener with the same result and then empties the queue, which lets
     * the next refreshUserToken call start a new request.
     */
    private void callBackRefreshTokenListener(User newUser) {
        for (UserLoginListener userLoginListener : userRefreshListeners) {
            userLoginListener.onPostUser(newUser);
        }
        userRefreshListeners.clear();
    }
}
