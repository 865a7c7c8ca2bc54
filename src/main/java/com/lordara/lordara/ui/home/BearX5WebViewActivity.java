/*
 * Hosts a Tencent X5 web view that loads a URL from the intent, lets page JavaScript call back
 * into native code, and shows a share menu and payment outcomes. getIntentData copies the intent
 * extras into fields, initView configures the web view and buttons, and initData sets the title
 * and loads the page. onNewIntent repeats the read and the load on the same instance. Image
 * requests are intercepted and streamed from a downloaded file through a pipe. Payment and share
 * results arrive as EventBus events between registration in onCreate and unregistration in
 * onDestroy, and share results are matched against a per-popup transaction id.
 */
package com.lordara.lordara.ui.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.ShareConfigBean;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.ui.order.OrderAllListActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.windows.PopupShareWindows;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BearX5WebViewActivity extends BaseBackImageActivity implements WebViewInterfaceListener {
    protected WebView mWebView;

    /**
     * Share flag from the intent. The share button can only appear when this is true and both
     * title and icon are non-empty.
     */
    private boolean share;
    private String title;
    private String url;
    private String icon;
    private String content;

    private ProgressBar progressBar;
    private ImageButton closeButton;
    /**
     * Random id made each time the share popup opens. WeChat and Weibo share results are acted on
     * only when their transaction equals it.
     */
    private String transaction;

    /**
     * Collects the data of every "pay" JavaScript call. putAll merges the maps, so a repeated key
     * keeps the latest value.
     */
    private Map<String, Object> mData = new HashMap<>();

    /**
     * Set by the page's initShareConfig call. When non-null it decides share-button visibility in
     * refreshShareMenu and replaces the intent extras as the popup's content.
     */
    private ShareConfigBean shareConfigBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_bear_x5_webview);
        // The order is required: initView must follow setContentView because it looks up views,
        // and initData must come last because it reads the extras and uses mWebView.
        getIntentData();
        initView();
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets getIntentData read the new extras. Without it the old
        // URL and title would be loaded again.
        this.setIntent(intent);
        getIntentData();
        initData();
    }

    private void getIntentData() {
        share = getIntent().getBooleanExtra("share", false);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        icon = getIntent().getStringExtra("icon");
        content = getIntent().getStringExtra("content");
        // Only content is normalized to an empty string; title, url and icon can stay null.
        if (TextUtils.isEmpty(content)) {
            content = "";
        }
    }

    private void initData() {
        // Only hides the button. Showing it again is left to onPageStarted and refreshShareMenu.
        if (!share || TextUtils.isEmpty(title) || TextUtils.isEmpty(icon)) {
            rightButton.setVisibility(View.GONE);
        }
        titleText.setText(title);
        mWebView.loadUrl(url);
    }


    @Override
    protected View getLoadingTargetView() {
        return mWebView;
    }

    public void initView() {
        initBackView();
        closeButton = (ImageButton) findViewById(R.id.close_button);
        rightButton.setImageResource(R.drawable.top_youji_share_ic_normal);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mWebView = (WebView) findViewById(R.id.web_view);
        com.tencent.smtt.sdk.WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setPluginState(com.tencent.smtt.sdk.WebSettings.PluginState.ON);
        webSetting.setAllowFileAccess(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // The web view's own cache is bypassed, but image requests are still answered from files
        // by the interceptor in MyWebViewClient.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Exposes WebViewInterface to pages as the global lordaRaJs. This activity is passed as
        // the listener, so page calls arrive in onJsCall.
        mWebView.addJavascriptInterface(new WebViewInterface(this, this),"lordaRaJs");

        // Removing these names keeps them out of reach of page scripts as JavaScript interfaces.
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");

        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());

        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on any of the three image hit types opens ImageActivity with the
                // image URL from getExtra. Other targets return false so the default long-press
                // handling still runs.
                WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                int type = result.getType();
                if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE) {
                    Intent intent = new Intent(BearX5WebViewActivity.this, ImageActivity.class);
                    intent.putExtra("url", result.getExtra().toString());
                    startActivity(intent);
                    overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
                    return true;
                }
                return false;
            }
        });// 长按图片监听

        closeButton.setOnClickListener(buttonClickListener);
        leftButton.setOnClickListener(buttonClickListener);
        rightButton.setOnClickListener(buttonClickListener);
    }

    /**
     * The button is shown only when the config's showShareMenu is exactly "1". A missing config or
     * any other value hides it. The next onPageStarted reapplies the intent-based rule and can
     * override this.
     */
    private void refreshShareMenu() {
        if (shareConfigBean != null) {
            if (TextUtils.equals(shareConfigBean.getShowShareMenu(), "1")) {
                rightButton.setVisibility(View.VISIBLE);
            } else {
                rightButton.setVisibility(View.GONE);
            }
        } else {
            rightButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onJsCall(String api, Map<String, Object> data) {
        // api must be non-null because equals is called on it. API names other than these two are
        // ignored.
        if (api.equals("pay")) {
            mData.putAll(data);
        } else if (api.equals("initShareConfig")) {
            String jsonStr = (String) data.get("jsonStr");
            // Gson returns null for null or empty input, and refreshShareMenu then hides the
            // button.
            shareConfigBean = new Gson().fromJson(jsonStr, ShareConfigBean.class);
            refreshShareMenu();
        }
    }

    /**
     * Empty hooks called by MyWebViewClient and WebChromeClient after their own work, so
     * subclasses can react to page events.
     */
    public void onPageFinished(WebView view, String url) {
    }

    public void onPageStarted(WebView view, String url) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }

    private void addImageClickListner() {
    }


    class MyWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
            WebResourceResponse response = null;
            if (url != null) {
                String contentType = URLConnection.guessContentTypeFromName(url);
                if (contentType != null) {
                    if (contentType.startsWith("image")) {
                        // Once the activity is destroyed no download is started and the web view
                        // loads the image itself.
                        if (isDestroyed()) {
                            return response;
                        }
                        try {
                            // Images are served through Glide's cache and piped back to the web view
                            final PipedOutputStream out = new PipedOutputStream();
                            // The pipe links the stream returned now to bytes written later on a
                            // worker thread. The web view reads from in while the file is still
                            // arriving.
                            PipedInputStream in = new PipedInputStream(out);
                            // The download is started from the main thread through runOnUiThread.
                            // Its callbacks then hand the pipe work to worker threads.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageCacheUtil.downloadOnly(BearX5WebViewActivity.this, url, new SimpleTarget<File>() {
                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            super.onLoadFailed(e, errorDrawable);
                                            // On failure the write end is closed with no data, so
                                            // the web view reads an empty image instead of waiting
                                            // forever.
                                            ExecutorService executor = Executors.newSingleThreadExecutor();
                                            executor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        out.flush();
                                                        out.close();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                            executor.shutdown();

                                        }

                                        @Override
                                        public void onResourceReady(final File resource, GlideAnimation<? super File> glideAnimation) {
                                            // Copying runs on its own single-thread executor
                                            // because writes to the pipe block while its buffer is
                                            // full, until the web view reads. That wait must not
                                            // happen on the callback thread.
                                            ExecutorService executor = Executors.newSingleThreadExecutor();
                                            executor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        if (resource != null) {
                                                            BufferedInputStream in = new BufferedInputStream(new FileInputStream(resource));
                                                            try {
                                                                byte[] b = new byte[1024];
                                                                int len;
                                                                // Copies in 1024-byte chunks. A 3000-byte file takes
                                                                // reads of 1024, 1024 and 952 bytes, then read
                                                                // returns -1.
                                                                while ((len = in.read(b)) != -1) {
                                                                    out.write(b, 0, len);
                                                                }
                                                            } finally {
                                                                in.close();
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        // Closing in finally gives the reader end-of-stream
                                                        // even after a read error or a null file.
                                                        try {
                                                            out.flush();
                                                            out.close();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            });
                                            executor.shutdown();

                                        }
                                    }, "webview");
                                }
                            });
                            // The response is returned at once with the pipe as its body, before
                            // any image bytes have been written.
                            response = new WebResourceResponse(contentType, "UTF-8", in);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return response;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The request-object overload passes the URL to the string version, so both paths
            // share the same interception rules.
            return shouldInterceptRequest(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this same web view. Returning true marks the navigation as
            // handled here.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clears the base class's loading state when a page starts, including after a retry
            // from the error view.
            hideLoading();
            // The share button is recomputed from the intent extras on every page start. This
            // overrides an earlier refreshShareMenu result until the page calls initShareConfig
            // again.
            if (!share || TextUtils.isEmpty(title) || TextUtils.isEmpty(icon)) {
                rightButton.setVisibility(View.GONE);
            } else {
                rightButton.setVisibility(View.VISIBLE);
            }
            BearX5WebViewActivity.this.onPageStarted(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The retry action reloads the current page and clears the error state.
            showError("点击重试", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mWebView.reload();
                    hideLoading();
                }
            });
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, com.tencent.smtt.export.external.interfaces.WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures reach the error view; failed subresources such as images or
            // scripts are ignored.
            if (request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The close button appears only when there is history, because the back button then
            // steps back through pages instead of leaving the screen.
            if (view.canGoBack()) {
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
            }
            BearX5WebViewActivity.this.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    }

    class WebChromeClient extends com.tencent.smtt.sdk.WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar hides. Any lower value shows it again, so the next page load brings
            // it back.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String t) {
            super.onReceivedTitle(view, t);
            // Empty titles keep the previous one. The stored title is also used by the share popup
            // and by the share-visibility check.
            if (!TextUtils.isEmpty(t)) {
                titleText.setText(t);
                title = t;
            }
            BearX5WebViewActivity.this.onReceivedTitle(view, t);
        }
    }


    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Close leaves the screen immediately, back steps through the page history first, and
            // share opens a popup.
            switch (view.getId()) {
                case R.id.close_button:
                    finish();
                    break;
                case R.id.left_button:
                    goBack();
                    break;
                case R.id.right_button:
                    PopupShareWindows popup1 = new PopupShareWindows(BearX5WebViewActivity.this, getWindow().getDecorView());
                    // A config sent by the page takes priority over the title, content, url and
                    // icon from the intent.
                    if (shareConfigBean != null) {
                        popup1.initData(shareConfigBean);
                    } else {
                        popup1.initData(title, content, url, icon);
                    }
                    // A UUID with its hyphens removed gives 32 hex characters. A new one per popup
                    // makes results from an older popup stop matching.
                    transaction = UUID.randomUUID().toString().replaceAll("-", "");
                    popup1.setTransaction(transaction);
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Steps back one page while the web view has history and finishes the activity only when it
     * has none.
     */
    private void goBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    public void onEventMainThread(AppBusEvent.WeixinEvent wxe) {
        // Type 1 is a WeChat payment result, where status 0 means success. Any other status calls
        // the page's lordaRaOnPayResult with '2' and shows a failure message.
        if (wxe.type == 1) {
            if (wxe.status == 0) {
                // On success the result is set, a RedIconNew(5) event is posted, and the order
                // list replaces this screen.
                setResult(Activity.RESULT_OK);
                EventBus.getDefault().post(new AppBusEvent.RedIconNew(5));
                Intent intent = new Intent(this, OrderAllListActivity.class);
                startActivity(intent);
                finish();
            } else {
                mWebView.loadUrl("javascript:lordaRaOnPayResult('2')");
                AppUtils.showMsgCenter(this, "支付失败");
            }
        } else if (wxe.type == 2 && TextUtils.equals(wxe.transaction, transaction)) {
            String ret;
            switch (wxe.status) {
                // Maps WeChat error codes to messages: denied, cancelled and OK each get their own
                // text, and every other code reads as a failure.
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    ret = "分享被拒绝";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ret = "分享取消";
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    ret = "分享成功";
                    break;
                default:
                    ret = "分享失败";
                    break;
            }
            AppUtils.showMsg(this, ret);
        }
    }

    public void onEventMainThread(AppBusEvent.AlipayEvent ae) {
        // Only the status string "9000" is treated as success. Any other value, including null,
        // takes the failure path and notifies the page.
        if (TextUtils.equals(ae.status, "9000")) {
            setResult(Activity.RESULT_OK);
            EventBus.getDefault().post(new AppBusEvent.RedIconNew(5));
            Intent intent = new Intent(this, OrderAllListActivity.class);
            startActivity(intent);
            finish();
        } else {
            mWebView.loadUrl("javascript:lordaRaOnPayResult('2')");
            AppUtils.showMsgCenter(this, "支付失败");
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops payment and share events from reaching a screen whose web view
        // is being torn down.
        EventBus.getDefault().unregister(this);
        if (mWebView != null) {
            // The web view is detached from its parent before it is stopped and destroyed.
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.freeMemory();
            mWebView.destroy();
            // Nulling the field lets the null check above skip the teardown if onDestroy runs
            // again.
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for CODE_ORDER_PAY is handled, and data must be non-null then because
        // getIntExtra is called on it. The handler sets the result and opens the order list
        // whatever "result" holds.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.CODE_ORDER_PAY:
                    setResult(Activity.RESULT_OK);
                    if (data.getIntExtra("result", 0) == 1) {
                    }
                    Intent intent = new Intent(this, OrderAllListActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }

        }
    }

    public void onResponse(BaseResponse baseResp) {
        String text;
        // Weibo codes other than these three show no message.
        switch (baseResp.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                text = "分享成功";
                AppUtils.showMsg(this, text);
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                text = "分享取消";
                AppUtils.showMsg(this, text);
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                text = "分享失败" + "Error Message: " + baseResp.errMsg;
                AppUtils.showMsg(this, text);
                break;
        }
    }

    public void onEventMainThread(AppBusEvent.WeiboEvent weiboEvent) {
        // Ignores Weibo responses whose transaction does not match the id of the popup opened from
        // this screen.
        if (TextUtils.equals(weiboEvent.baseResp.transaction, transaction)) {
            onResponse(weiboEvent.baseResp);
        }
    }
}
