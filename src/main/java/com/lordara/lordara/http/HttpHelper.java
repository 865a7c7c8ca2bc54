/*
 * Wraps the XNet client so callers pass a Request and an HttpListener instead of building calls by
 * hand. Each get and post overload funnels into request, which asks the listener for a URL and
 * parameters, adds shared keys for the app server, and sends. The NetTask callbacks then hand the
 * response to the listener's doInBackground and doInUI. A token error triggers a token refresh and
 * a resend of the same request, bounded by a counter kept on the helper instance. upload follows
 * the same callback path for one file but logs out on a token error instead of retrying.
 */
package com.lordara.lordara.http;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.lordara.libs.net.NetTask;
import com.lordara.libs.net.OkHttpUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.XNet;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.net.upload.FileInfo;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.TokenManagerHelper;
import com.lordara.lordara.listener.UserLoginListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * @function 网络请求工具
 */
public class HttpHelper {

    /**
     * Base address of the app server; the system property "lordara.server" points it elsewhere.
     */
    public static final String SERVER = System.getProperty("lordara.server", "https://www.app-server.example");

    protected Context mActivity;
    protected HttpListener mHttpListener;
    /**
     * Counts token refreshes that led to a resend. Every request sent by this instance shares it,
     * and it is checked before each new refresh.
     */
    private int requestErrorNum = 0;

    public HttpHelper(Activity activity) {
        this.mActivity = activity;
    }

    public HttpHelper(Context activity) {
        this.mActivity = activity;
    }

    /**
     * Builds a full GET URL from the server address, then requestId, then the encoded parameters.
     * A '?' is added unless requestId already ends with one, and a trailing '&' from the encoder
     * is dropped: requestId "/a" with an encoded "x=1&y=2&" gives the server address followed by
     * "/a?x=1&y=2". With nothing encoded, the result is just server plus requestId.
     */
    public static String createGetUrl(String requestId, TreeMap<String, ?> params)
    {
        // create url
        StringBuffer nowUrl = new StringBuffer();
        nowUrl.append(SERVER);
        nowUrl.append(requestId);
        String strParams=OkHttpUtil.encodeUrl((Map<String, Object>) params);
        if (!TextUtils.isEmpty(strParams)) {
            if (!requestId.endsWith("?")) {
                nowUrl.append("?");
            }
            if (strParams.endsWith("&")) {
                strParams= strParams.substring(0, strParams.length() - 1);
            }
            nowUrl.append(strParams);
        }
       return  nowUrl.toString();
    }

    /**
     * Switches a URL that starts with the app server's plain-http form to https by swapping the
     * scheme and keeping the rest. Null and other URLs come back unchanged, so the SERVER prefix
     * check in request can match them when SERVER holds its default.
     */
    private static String toServerUrl(String url) {
        if (url != null && url.startsWith("http://www.app-server.example")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }

    /**
     * Uses the same '?' and trailing '&' handling as createGetUrl, but appends to requestId as
     * given; request passes it an already complete URL.
     */
    public static String createUrl(String requestId, TreeMap<String, ?> params)
    {
       StringBuffer nowUrl = new StringBuffer();
        nowUrl.append(requestId);
        String strParams=OkHttpUtil.encodeUrl((Map<String, Object>) params);
        if (!TextUtils.isEmpty(strParams)) {

            if (!requestId.endsWith("?")) {
                nowUrl.append("?");
            }
            if (strParams.endsWith("&")) {
                strParams= strParams.substring(0, strParams.length() - 1);
            }
            nowUrl.append(strParams);
        }
        return  nowUrl.toString();
    }
    /**
     * Every get and post overload ends in request with the matching method. The shorter ones pass
     * no dialog text and POLICY_NOCACHE.
     */
    public void get(final Request request, String dlgTxt,CachePolicy cachePolicy, final HttpListener httpListener) {
 request(request,dlgTxt,"GET",cachePolicy,httpListener);

    }


    public void get(Request request, String msg, HttpListener httpListener) {
        get(request, msg, CachePolicy.POLICY_NOCACHE, httpListener);
    }


    public void get(Request request, CachePolicy cachePolicy, HttpListener httpListener) {
        get(request, null, cachePolicy, httpListener);
    }

    public void get(Request request, HttpListener httpListener) {
        get(request, null, CachePolicy.POLICY_NOCACHE, httpListener);
    }


    public void post(Request request, String dlgTxt, CachePolicy cachePolicy, final HttpListener httpListener) {
        request(request,dlgTxt,"POST",cachePolicy,httpListener);
    }

    /**
     * 请求总方法
     * request：请求，URL与参数由httpListener提供
     * msg：提示框txt
     * requestMethod：GET|POST
     * cachePolicy：缓存策略
     * httpListener：回调接口
     */

    public void request(final Request request, final String msg, final String requestMethod, final CachePolicy cachePolicy, final HttpListener httpListener) {

        // The callbacks below use the argument, not this field, so each request reaches the
        // listener it was issued with.
        this.mHttpListener = httpListener;
        // The listener supplies both URL and parameters. A null map is replaced by an empty one so
        // the shared keys below can still be added.
        String requestId =toServerUrl(mHttpListener.getUrl(request));
        TreeMap<String, Object> params =mHttpListener.getParams(request);
        if (params == null) {
            params = new TreeMap<String, Object>();
        }
        // Shared keys go only to the app server: platform, app, the channel meta value when
        // present, and the login token under both token and tk when the stored user has a
        // non-empty one. Listener keys with these names are overwritten.
        if (requestId.startsWith(SERVER)) {
            params.put("platform", "Android");
            User user = SharePrefUtil.getInstance().getLoginUser();
            if (user != null && !TextUtils.isEmpty(user.tk))
            {
                params.put("token", user.tk);
                params.put("tk", user.tk);
            }
            params.put("app", "hwxq");
            String channel = AppUtils.getMetaValue(OutingApplication.getInstance(), "UMENG_CHANNEL");
            if(channel!=null){
            params.put("channel", channel);
            }
        }
        // 日志中不输出登录凭证
        TreeMap<String, Object> logParams = new TreeMap<String, Object>(params);
        logParams.remove("token");
        logParams.remove("tk");
        // The log uses the URL before GET parameters are appended, so the token never appears in
        // it.
        String logUrl = requestId;
        // For GET, the parameters move into the URL through createUrl and the map is replaced by
        // an empty one, so nothing is added twice. POST keeps the map for addParams.
        if (TextUtils.equals(requestMethod, "GET")) {
            // 如果mode为get,需要创建一个带上参数的新url
            requestId = createUrl(requestId, params);
            params = new TreeMap<String, Object>();
        }
        // From here requestId is the final URL. request.params receives the map handed to
        // addParams, which is empty for GET because its values now sit in the URL.
        final XNet net = new XNet(requestId);
        AppUtils.log("url:"+logUrl+"\nparams:"+logParams.toString());
        // 保存请求参数至Request，便于回调中使用
        request.params.put("params", params);
        net.setDialogerMsg(msg);
        net.useCache(cachePolicy);//设置缓存
        final NetTask task = new NetTask(mActivity)
        {
            @Override
            public void doInUI(Response response, Integer transfer)
            {

                // Each callback returns early once the XNet is cancelled, so a dismissed dialog
                // leaves the listener uncalled.
                if (net.isCanceled())
                {
                    return;
                }

                if (response.getSuccess() ==Constants.STATUS_TOKEN_ERROR)
                {
                    // The counter rises by one per successful refresh. After six resends it reads
                    // 6, and the next token error logs out instead of refreshing again.
                    if (requestErrorNum > 5)
                    {
                        // 重新登录次数大于5次,登出
                        OutingApplication.getInstance().doLogout(mActivity,true);
                        return;
                    }

                   TokenManagerHelper.getInstance().refreshUserToken(mActivity,
                            new UserLoginListener() {

                                @Override
                                public void onPostUser(User user) {
                                    if (user != null) {
                                        // 重新登录成功
                                        requestErrorNum++;
                                        // Resends with the original arguments, so the listener
                                        // builds the URL and parameters again and the shared keys,
                                        // including the token, are collected anew. A null user
                                        // from the refresh leads to logout instead.
                                        request(request, msg, requestMethod, cachePolicy, httpListener);
                                    } else {
                                        OutingApplication.getInstance().doLogout(mActivity,true);
                                    }
                                }
                            });
                } else {
                    httpListener.doInUI(request, response);
                }
            }

            @Override
            public void doInBackground(Response response) {

                super.doInBackground(response);
               AppUtils.log(response.plain());
                if (net.isCanceled()) {
                    return;
                }
                // Token errors skip the listener's background work, since doInUI performs the
                // refresh and resend and the listener only sees the later response.
                if (response.getSuccess() ==Constants.STATUS_TOKEN_ERROR)
                {
                    // 需要重新登录，交由doInUI处理
                } else {

                    httpListener.doInBackground(request, response);
                }
            }

            @Override
            public void onError(Response response) {

                super.onError(response);
                if (net.isCanceled()) {
                    return;
                }

                // On a transport error the listener gets both callbacks in order, background first
                // and then UI, with the same response. No token check happens here.
                httpListener.doInBackground(request, response);
                // 交给用户处理后续事务
                httpListener.doInUI(request, response);
            }
        };

        net.addParams(params).doPost(msg != null, task);

        // The cancel listener is attached only for a non-empty msg. Cancelling the dialog cancels
        // the XNet, and the isCanceled checks then silence every callback.
        if (!TextUtils.isEmpty(msg)) {
            task.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    net.cancel(true);

                }
            });
        }

    }



    public void post(Request request, String msg, HttpListener httpListener) {
        post(request, msg, CachePolicy.POLICY_NOCACHE, httpListener);
    }

    public void post(Request request, CachePolicy cachePolicy, HttpListener httpListener) {
        post(request, null, cachePolicy, httpListener);
    }

    public void post(Request request, HttpListener httpListener) {
        post(request, null, CachePolicy.POLICY_NOCACHE, httpListener);
    }

    /**
     * Sends one file under the form field "f" to the listener's URL, without cache. Unlike
     * request, it adds none of the shared keys and leaves request.params untouched. On a token
     * error it shows the server message, or a default text, and posts a Logout event rather than
     * refreshing. The XNet is returned so the caller can cancel it.
     */
    public XNet upload(final Request request, File file, final HttpListener httpListener) {
        this.mHttpListener = httpListener;
        final XNet net = new XNet(toServerUrl(mHttpListener.getUrl(request)));
        AppUtils.log(toServerUrl(mHttpListener.getUrl(request)));
        net.useCache(CachePolicy.POLICY_NOCACHE);
        FileInfo fileInfo = new FileInfo("f", file);
        net.addParams(mHttpListener.getParams(request)).upload(fileInfo, new NetTask(mActivity) {

            @Override
            public void doInUI(Response response, Integer transfer) {

                if (net.isCanceled()) {
                    // 已取消，不做处理

                } else if (response.getSuccess() ==Constants.STATUS_TOKEN_ERROR) {
                    // 登录状态失效
                    AppUtils.showMsgCenter(mActivity, TextUtils.isEmpty(response.getMsg()) ? "登录状态错误" : response.getMsg());
                    EventBus.getDefault().post(new AppBusEvent.Logout());

                } else {

                    httpListener.doInUI(request, response);
                }
            }

            @Override
            public void doInBackground(Response response) {

                super.doInBackground(response);

                AppUtils.log(response.plain());

                if (net.isCanceled()) {
                    return;
                }
                if (response.getSuccess() ==Constants.STATUS_TOKEN_ERROR) {
                    // 登录状态失效，交由doInUI处理
                } else  {

                    httpListener.doInBackground(request, response);
                }
            }

            @Override
            public void onError(Response response) {

                super.onError(response);
                if (net.isCanceled()) {
                    return;
                }
                httpListener.doInBackground(request, response);
                // 交给用户处理后续事务
                httpListener.doInUI(request, response);

            }
        });

        return net;

    }

}
