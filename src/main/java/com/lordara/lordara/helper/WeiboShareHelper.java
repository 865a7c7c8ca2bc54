/*
 * Wraps the Weibo SDK for two separate jobs: sharing a web page card, and logging in with Weibo to
 * fetch the user's profile. Each factory prepares only one job: getInstance creates and registers
 * the share API, and getAuthInstance builds the AuthInfo and SsoHandler. For login, login() hands
 * off to AuthListener, which stores the token and asks UsersAPI for the profile.
 * UserRequestListener then turns the reply into a User posted on the default EventBus. For
 * sharing, shareWeb (optionally after loading an image through ImageCacheUtil) calls
 * sendMultiMessage, whose auth listener saves a fresh token and resends the request.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lordara.libs.net.JSONUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.AppUtils;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.AccessTokenKeeper;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.utils.Utility;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboShareHelper {
    private Activity activity;

    /**
     * Null unless the instance came from getInstance. Every share method calls it, so share only
     * through such instances.
     */
    private IWeiboShareAPI mWeiboShareAPI = null;

    private WeiboShareHelper authHelper;

    /**
     * Private, so instances come only from the two factories below.
     */
    private WeiboShareHelper() {
    }

    public SsoHandler getSsoHandler() {
        return mSsoHandler;
    }

    public IWeiboShareAPI getWeiboShareAPI() {
        return mWeiboShareAPI;
    }

    /**
     * Creates a new helper on every call; nothing is cached between calls, and registerApp runs
     * each time.
     */
    public static WeiboShareHelper getInstance(Activity activity) {

        WeiboShareHelper weiboHelper = new WeiboShareHelper();
        weiboHelper.activity = activity;
        weiboHelper.mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity,
                "YOUR_WEIBO_APP_KEY");
        weiboHelper.mWeiboShareAPI.registerApp();
        return weiboHelper;
    }

    /**
     * Sets up only the login side, so mWeiboShareAPI stays null on this instance. SCOPE is read
     * through the new instance because it is an instance field.
     */
    public static WeiboShareHelper getAuthInstance(Activity activity) {

        WeiboShareHelper authHelper = new WeiboShareHelper();
        authHelper.activity = activity;
        authHelper.mAuthInfo = new AuthInfo(activity, "YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html", authHelper.SCOPE);
        authHelper.mSsoHandler = new SsoHandler(activity, authHelper.mAuthInfo);
        return authHelper;
    }

    // ------------------------授权
    private Oauth2AccessToken mAccessToken;
    /**
     * Set only by getAuthInstance, so login must be called on an instance from there. mAuthInfo is
     * also rebuilt by every sendMultiMessage call.
     */
    private SsoHandler mSsoHandler;
    private AuthInfo mAuthInfo;
    /**
     * Comma-separated permission list passed to every AuthInfo this class builds.
     */
    public final String SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";


    /**
     * Starts SSO authorization; the result arrives later in AuthListener.
     */
    public void login() {
        mSsoHandler.authorize(new AuthListener());

    }

    public void shareWeb(final String title, final String desc, final String url, String image, final String transaction) {
        // The share is sent only from onResourceReady, once the image has loaded for the 100 by
        // 100 target. Until then nothing is shared, and nothing is shared if that callback never
        // comes.
        ImageCacheUtil.bindImage(activity, image, new SimpleTarget<GlideBitmapDrawable>(100, 100) {
            @Override
            public void onResourceReady(GlideBitmapDrawable bitmap, GlideAnimation anim) {
                shareWeb(title, desc, url, bitmap.getBitmap(), transaction);
            }
        });
    }

    /**
     * Bitmap overload, called directly or after the image load above.
     */
    public void shareWeb(final String title, final String desc, final String url, Bitmap bitmap, final String transaction) {
        sendMultiMessage(title, desc, url, bitmap, transaction);
    }

    public void sendMultiMessage(String title, String desc, String url,
                                 Bitmap bitmap, String transaction) {
        // 1. 初始化微博的分享消息
        // 用于传递文本信息
        TextObject textObject = null;
        // Text is attached only for a non-empty description; otherwise the message carries just
        // the web page object.
        if (!TextUtils.isEmpty(desc)) {
            textObject = new TextObject();
            textObject.text = desc;
        }
        // 2. 初始化微博的分享消息
        // 用于传递媒体信息，包括：图片，视频等多媒体资源
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        WebpageObject mediaObject = new WebpageObject();
        // Each share gets a fresh GUID, and null title or description become empty strings.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = (title == null) ? "" : title;
        mediaObject.description = (desc == null) ? "" : desc;
        // 设置 Bitmap 类型的图片到网页对象里
        mediaObject.setThumbImage(bitmap);
        mediaObject.actionUrl = url;
        mediaObject.defaultText = activity.getResources().getString(
                R.string.app_name);

        weiboMessage.textObject = textObject;
        weiboMessage.mediaObject = mediaObject;

        // 3. 初始化微博的分享消息
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // An empty transaction falls back to activity.toString(), so repeated shares from one
        // activity reuse the same id.
        request.transaction = TextUtils.isEmpty(transaction) ? activity.toString() : transaction;
        request.multiMessage = weiboMessage;

        // AuthInfo is rebuilt here, so instances from getInstance also have one for the SDK's auth
        // step.
        mAuthInfo = new AuthInfo(activity, "YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html", SCOPE);
        Oauth2AccessToken accessToken = AccessTokenKeeper
                .readAccessToken(activity);
        String token = "";
        if (accessToken != null && accessToken.isSessionValid()) {
        }
        // The request goes out with AuthInfo and a listener. If the SDK authorizes first,
        // onComplete saves a valid new token and sends the same request again without auth. An
        // invalid token, an error or a cancel only shows a toast.
        mWeiboShareAPI.sendRequest(activity, request, mAuthInfo, token,
                new WeiboAuthListener() {

                    @Override
                    public void onWeiboException(WeiboException arg0) {
                        AppUtils.showMsg(activity,
                                "Auth Exception:" + arg0.getMessage());
                    }

                    @Override
                    public void onComplete(Bundle bundle) {
                        Oauth2AccessToken newToken = Oauth2AccessToken
                                .parseAccessToken(bundle);
                        if (newToken.isSessionValid()) {
                            AccessTokenKeeper.writeAccessToken(activity,
                                    newToken);
                            mWeiboShareAPI.sendRequest(activity, request);// 重发
                        } else {
                            AppUtils.showMsg(activity, "授权失败");
                        }
                    }

                    @Override
                    public void onCancel() {
                        AppUtils.showMsg(activity, "授权取消");
                    }
                });
    }

    /**
     * Single-message form: only the web page object, a millisecond timestamp as transaction, and
     * no authorization listener.
     */
    public void sendSingleMessage(String title, String desc, String url,
                                  Bitmap bitmap) {
        // 1. 初始化微博的分享消息
        WeiboMessage weiboMessage = new WeiboMessage();

        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = (title == null) ? "" : title;
        mediaObject.description = (desc == null) ? "" : desc;
        // 设置 Bitmap 类型的图片到网页对象里
        mediaObject.setThumbImage(bitmap);
        mediaObject.actionUrl = url;
        mediaObject.defaultText = activity.getResources().getString(
                R.string.app_name);
        weiboMessage.mediaObject = mediaObject;

        // 2. 初始化从第三方到微博的消息请求
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;

        // 3. 发送请求消息到微博，唤起微博分享界面
        mWeiboShareAPI.sendRequest(activity, request);

    }

    class AuthListener implements WeiboAuthListener {

        /**
         * The parsed token is stored before its validity is checked. Only a valid token leads to
         * the profile request, with the uid parsed as a long. Otherwise the failure toast shows
         * only when the bundle carries a code value.
         */
        @Override
        public void onComplete(Bundle bundle) {
            // 从bundle里取access_token
            mAccessToken = Oauth2AccessToken.parseAccessToken(bundle);
            // 保存access_token到本地
            AccessTokenKeeper.writeAccessToken(activity, mAccessToken);
            if (mAccessToken.isSessionValid()) {
                UsersAPI usersAPI = new UsersAPI(activity, "YOUR_WEIBO_APP_KEY",
                        mAccessToken);
                long uid = Long.parseLong(mAccessToken.getUid());
                usersAPI.show(uid, new UserRequestListener());
            } else {
                String code = bundle.getString("code");
                if (!TextUtils.isEmpty(code)) {
                    AppUtils.showMsgCenter(activity, "授权失败");
                }
            }
        }

        @Override
        public void onCancel() {
            AppUtils.showMsgCenter(activity, "取消授权");
        }

        @Override
        public void onWeiboException(WeiboException e) {
            AppUtils.showMsgCenter(activity, "授权失败");
        }

    }

    /**
     * Parses the profile JSON into a User with ot set to 3, copying id, avatar_hd and name only
     * when present, and posts it as UserEvent type 2. Gender m maps to 0, f to 1 and any other
     * value to 2; without a gender key, ug keeps its default. A JSON parse error is only printed,
     * and no event is posted.
     */
    class UserRequestListener implements RequestListener {

        @Override
        public void onComplete(String result) {
            try {
                JSONObject json = new JSONObject(result);
                User user = new User();
                user.ot = 3;
                if (json.has("id")) {
                    user.oui = JSONUtil.getString(json, "id");
                }
                if (json.has("avatar_hd")) {
                    user.iu = JSONUtil.getString(json, "avatar_hd");
                }
                if (json.has("name")) {
                    user.un = JSONUtil.getString(json, "name");
                }
                if (json.has("gender")) {
                    String gender = JSONUtil.getString(json, "gender");
                    if ("m".equals(gender)) {
                        user.ug = 0;
                    } else if ("f".equals(gender)) {
                        user.ug = 1;
                    } else {
                        user.ug = 2;
                    }
                }
                EventBus.getDefault().post(
                        new AppBusEvent.UserEvent(2, user));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // A failure while fetching the profile shows a toast, and no event is posted.
            AppUtils.showMsgCenter(activity, "获取信息失败");
        }
    }
}
