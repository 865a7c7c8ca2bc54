/*
 * Hosts a knot page in an X5 web view and keeps the native chrome in step with the page being
 * loaded. onPageStarted swaps between a plain title bar and a knot title bar that has share and
 * collect buttons, and it forces landscape full screen for the step-resolve page. The knot JSON
 * given to setKnotInfoStr drives sharing and, under the key "knot_<id>", the collect state fetched
 * through ModelGetHelper and kept current by CollectEvent bus events. openKontNextView and
 * openKnotVideo take JSON strings and open either a next-knot popup with share targets or the
 * apply-info screen; other methods call back into page script (nextKontInfo, refreshKnotLiveView).
 * A FeedFragmentEvent of type 1 hands a video feed to the nested FeedPublishHelper, which uploads
 * the cover and video to Qiniu as needed and posts the record before the page is told to refresh.
 */
package com.lordara.lordara.ui.knot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.bean.CollectStateInfo;
import com.lordara.lordara.bean.OutdoorsActiveLiveInfo;
import com.lordara.lordara.bean.OutdoorsActivityLiveVideoData;
import com.lordara.lordara.bean.OutdoorsActivityLiveVideoInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.QQShareHelper;
import com.lordara.lordara.helper.WXShareHelper;
import com.lordara.lordara.helper.WeiboShareHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.CheckCollectListener;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.User;
import com.lordara.lordara.model.VideoInfo;
import com.lordara.lordara.models.imageUpLoad.PhotoUploadModel;
import com.lordara.lordara.ui.feed.FeedAddVideoActivity;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StatusBarUtil;
import com.lordara.lordara.view.windows.PopupAnimWindow;
import com.lordara.lordara.view.windows.PopupShareWindows;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class KnotWebViewActivity extends BearX5WebViewActivity implements View.OnClickListener {

    /**
     * Knot id attached to uploaded videos: FeedPublishHelper turns it into the record title
     * "knot_" + knotId.
     */
    private String knotId;
    /**
     * Raw JSON of the current knot. The share button and openKnotVideo parse it each time they
     * run, so it must hold valid JSON before they are used.
     */
    private String knotInfoStr;

    private ImageView shareIv;
    private CheckedTextView collectText;
    private RelativeLayout knotTitleView;
    private RelativeLayout titleView;
    private View backView;
    private View titleViewTem;
    private ImageView imageView;

    /**
     * Last known collect state for titleStr; stays null until the first lookup answers, and
     * doCollect treats null as "unknown" and refetches.
     */
    private CollectStateInfo collectStateInfo;

    /**
     * Height returned by StatusBarUtil. It sets the top margin of both title bars and the spacer
     * height, and it is subtracted from the next-knot popup height.
     */
    private int titleViewHeight;
    /**
     * Collect key of the form "knot_<id>". It is compared with CollectEvent ids, so it must match
     * the format used in getCollectInfo and doCollect.
     */
    private String titleStr;
    /**
     * Fresh 32-character hex id made from a UUID with its dashes removed; it is passed to the
     * share helpers on each share.
     */
    private String transaction;

    /**
     * Stores the knot JSON and derives titleStr from its "id", e.g. id "42" gives "knot_42", then
     * fetches the collect state for that key. If the string is not valid JSON, titleStr keeps its
     * old value and no fetch is made.
     */
    public void setKnotInfoStr(String knotInfoStr) {
        this.knotInfoStr = knotInfoStr;
        try {
            titleStr = "knot_" + JSONUtil.getString(new JSONObject(knotInfoStr), "id");
            getCollectInfo();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setKnotId(String knotId) {
        this.knotId = knotId;
    }

    /**
     * viewHeight arrives in dp and is converted to px before the popup subtracts the status bar
     * height. If currentKnotInfoStr does not parse, nothing is shown and no error is reported.
     */
    public void openKontNextView(int viewHeight, String currentKnotInfoStr, String nextKnotInfoStr) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(currentKnotInfoStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {
            viewHeight = AppUtils.dpToPx(viewHeight);
            // The popup shows itself in its constructor, so the data and next-image calls below
            // fill in an already visible window.
            PopupTtileShareWindows popupShareWindows = new PopupTtileShareWindows(this, knotTitleView, viewHeight, titleViewHeight);
            TreeMap<String, Object> param = new TreeMap<>();
            param.put("knot_id", JSONUtil.getString(jsonObject, "id"));
            // Unlike the share button, this passes the knot title as both title and content. The
            // link is the knot-info page with knot_id as its query parameter.
            popupShareWindows.initData(JSONUtil.getString(jsonObject, "title"), JSONUtil.getString(jsonObject, "title"), HttpHelper.createGetUrl("/lordara-h5/web-knot-info/index.html", param), JSONUtil.getString(JSONUtil.getJSONObject(jsonObject, "main_video"), "pic"));
            transaction = UUID.randomUUID().toString().replaceAll("-", "");
            popupShareWindows.setTransaction(transaction);
            popupShareWindows.setNextKnotInfoStr(nextKnotInfoStr);
        }
    }

    /**
     * Runs the page's own nextKontInfo() script function; the popup's next button and next image
     * both land here after dismissing.
     */
    public void nextKontInfo() {
        mWebView.loadUrl("javascript:nextKontInfo()");
    }

    /**
     * Expects JSON with "type", "currentKnotInfoId" and "applyVideoInfo", and takes the title from
     * knotInfoStr. Any parse failure, including one in knotInfoStr, is caught, and then nothing is
     * started.
     */
    public void openKnotVideo(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            int type = JSONUtil.getInt(jsonObject, "type");
            String knotId = JSONUtil.getString(jsonObject, "currentKnotInfoId");
            String applyVideoInfo = JSONUtil.getString(jsonObject, "applyVideoInfo");
            Intent intent = new Intent(KnotWebViewActivity.this, KnotApplyInfoActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("knotId", knotId);
            intent.putExtra("jsonStr", applyVideoInfo);
            intent.putExtra("knotInfoTitle", JSONUtil.getString(new JSONObject(knotInfoStr), "title"));
            // The result comes back through onActivityResult under CODE_KNOT_REFRESH, which
            // refreshes the live view or reloads the page.
            startActivityForResult(intent, Constants.CODE_KNOT_REFRESH);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setSystemBarStyle() {
        // Relies on titleView and knotTitleView already being assigned by initView, because both
        // layout params are changed below.
        titleViewHeight = StatusBarUtil.setColorTranslucentBlackStatusBar(this, 0);

        if (titleViewHeight > 0) {
            titleViewTem = new View(this);
            titleViewTem.setBackgroundResource(R.color.transparent_lightblack);
            // A hidden spacer with the height of the status bar. showKnotInfoTitleView makes it
            // visible so the knot title bar has a tinted band behind the status bar.
            viewGroup.addView(titleViewTem, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleViewHeight));
            titleViewTem.setVisibility(View.GONE);

            ((RelativeLayout.LayoutParams) (titleView.getLayoutParams())).topMargin = titleViewHeight;
            ((RelativeLayout.LayoutParams) (knotTitleView.getLayoutParams())).topMargin = titleViewHeight;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // layoutResID is ignored; this screen always inflates activity_knot_webview.
        super.setContentView(R.layout.activity_knot_webview);
    }

    @Override
    public void initView() {
        // The views are looked up before super.initView() and before initListener, which attaches
        // click handlers and would fail on null views.
        backView = findViewById(R.id.knot_info_back_iv_nor);
        titleView = (RelativeLayout) findViewById(R.id.title_layout);
        knotTitleView = (RelativeLayout) findViewById(R.id.knot_info_title_view);
        imageView = (ImageView) findViewById(R.id.knot_info_back_iv);
        shareIv = (ImageView) findViewById(R.id.knot_info_share_iv);
        collectText = (CheckedTextView) findViewById(R.id.knot_info_collect_iv);
        super.initView();

        initListener();
    }

    private void initListener() {
        backView.setOnClickListener(this);
        imageView.setOnClickListener(this);
        shareIv.setOnClickListener(this);
        collectText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.knot_info_back_iv_nor:
            case R.id.knot_info_back_iv:
                onBackPressed();
                break;
            // Builds the share from the stored knot JSON: title, main_video desc as content, the
            // knot-info page URL with knot_id, and main_video pic as icon. A new transaction id is
            // made on every tap.
            case R.id.knot_info_share_iv:
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(knotInfoStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jsonObject != null) {
                    PopupShareWindows popupShareWindows = new PopupShareWindows(KnotWebViewActivity.this, getWindow().getDecorView());
                    TreeMap<String, Object> param = new TreeMap<>();
                    param.put("knot_id", JSONUtil.getString(jsonObject, "id"));
                    popupShareWindows.initData(JSONUtil.getString(jsonObject, "title"), JSONUtil.getString(JSONUtil.getJSONObject(jsonObject, "main_video"), "desc"), HttpHelper.createGetUrl("/lordara-h5/web-knot-info/index.html", param), JSONUtil.getString(JSONUtil.getJSONObject(jsonObject, "main_video"), "pic"));
                    transaction = UUID.randomUUID().toString().replaceAll("-", "");
                    popupShareWindows.setTransaction(transaction);
                } else {
                    AppUtils.showMsg(KnotWebViewActivity.this, "获取分享信息错误");
                }
                break;
            // The collect toggle only sends the change request; the checkbox is updated later by
            // the CollectEvent handler.
            case R.id.knot_info_collect_iv:
                doCollect();
                break;
        }
    }

    /**
     * The isShown guard makes repeated page starts on the knot-info page a no-op. On the first
     * switch it hides the plain bar, shows the knot bar and spacer, moves the status bar to its
     * white style and stores the new height.
     */
    private void showKnotInfoTitleView() {
        if (!knotTitleView.isShown()) {
            if (titleViewTem != null) {
                titleViewTem.setVisibility(View.VISIBLE);
            }
            titleView.setVisibility(View.GONE);
            knotTitleView.setVisibility(View.VISIBLE);
            StatusBarUtil.clearColorTranslucentBlackStatusBar(this, 0);
            titleViewHeight = StatusBarUtil.setColorTranslucentWhiteStatusBar(this, 0);
        }
    }

    /**
     * Reverse of showKnotInfoTitleView; titleViewHeight is left as it was when the black style is
     * put back.
     */
    private void hideKnotInfoTitleView() {
        if (knotTitleView.isShown()) {
            if (titleViewTem != null) {
                titleViewTem.setVisibility(View.GONE);
            }
            titleView.setVisibility(View.VISIBLE);
            knotTitleView.setVisibility(View.GONE);
            StatusBarUtil.setColorTranslucentBlackStatusBar(this, 0);
        }
    }

    private void getCollectInfo() {
        // Collect type 6 with titleStr as the id, using cached data only when the network fails;
        // the callback stores the state and refreshes the checkbox.
        new ModelGetHelper(KnotWebViewActivity.this).getCollectInfo(CachePolicy.POLICY_ON_NET_ERROR, loginUser.tk, 6, titleStr, new CheckCollectListener() {
            @Override
            public void onCheckCollect(CollectStateInfo collectStateInfo) {
                KnotWebViewActivity.this.collectStateInfo = collectStateInfo;
                initCollectData();
            }
        });
    }

    private void initCollectData() {
        if (collectStateInfo != null) {
            // State 1 means collected; any other value leaves the checkbox unchecked.
            collectText.setChecked(collectStateInfo.getState() == 1);
        }
    }

    private void doCollect() {
        if (collectStateInfo != null) {
            // Requests the opposite state: 2 when currently collected (state 1), otherwise 1.
            // collectStateInfo itself is not changed here.
            if (collectStateInfo.getState() == 1) {
                new ModelGetHelper(KnotWebViewActivity.this).doChangeCollect(loginUser.tk, 6, titleStr, 2);
            } else {
                new ModelGetHelper(KnotWebViewActivity.this).doChangeCollect(loginUser.tk, 6, titleStr, 1);
            }
        } else {
            // With no state yet known, the tap only shows an error toast and retries the lookup;
            // the user must tap again once it arrives.
            AppUtils.showMsg(KnotWebViewActivity.this, "获取收藏信息异常");
            getCollectInfo();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * URL matching decides the chrome: the knot-info page leaves full screen and shows the knot
     * bar; any other page shows the plain bar, and the step-resolve page also goes full screen.
     */
    @Override
    public void onPageStarted(WebView view, String url) {
        super.onPageStarted(view, url);
        if (url.contains("web-knot-info/index.html")) {
            hideFullView();
            showKnotInfoTitleView();
        } else {
            hideKnotInfoTitleView();
            if (url.contains("web-knot-stepResolve/index.html")) {
                showFullView();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
    }


    /**
     * 显示全屏效果
     */
    public void showFullView() {
        // Acts only in portrait, so repeated calls do not request landscape again. It asks for
        // landscape, sets the full-screen window flag, shows the overlay back button and hides the
        // plain title bar.
        int ori = this.getResources().getConfiguration().orientation;

        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            KnotWebViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            KnotWebViewActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            backView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * 退出全屏效果
     */
    public void hideFullView() {
        // Acts only in landscape; it undoes showFullView by returning to portrait, clearing the
        // full-screen flag and restoring the plain title bar.
        int ori = this.getResources().getConfiguration().orientation;

        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            KnotWebViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            KnotWebViewActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            backView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Popup for the end of a knot: a next-knot image and link plus five share targets. Its share
     * fields are read at click time, so initData and setTransaction may be called after
     * construction.
     */
    static class PopupTtileShareWindows extends PopupAnimWindow {

        private Activity mContext;
        private String icon;
        private String url;
        private String title;
        private String content;
        private String transaction;
        private String nextKnotInfoStr;

        private ImageView nextImage;

        public PopupTtileShareWindows(final Activity mContext, View view, int viewHeight, int titleViewHeight) {
            super(mContext, R.layout.popwindows_knot_next_view);
            this.mContext = mContext;
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // Content height is the given height minus the status bar height, e.g. 900 px - 72 px
            // gives a 828 px popup and animation view.
            viewHeight = viewHeight - titleViewHeight;
            animView.getLayoutParams().height = viewHeight;
            this.setHeight(viewHeight);
            this.setBackgroundDrawable(new BitmapDrawable());
            this.setFocusable(true);
            this.setOutsideTouchable(false);
            this.setContentView(popView);
            // A y offset of minus the anchor's layout height moves the popup up from below the
            // anchor to its top edge, so it covers the knot title bar.
            showAsDropDown(view, 0, -view.getLayoutParams().height);
            update();

            ImageView weixinBtn = (ImageView) popView.findViewById(R.id.item_popupwindows_weixin);
            ImageView wxcicleBtn = (ImageView) popView.findViewById(R.id.item_popupwindows_wxcircle);
            ImageView qqBtn = (ImageView) popView.findViewById(R.id.item_popupwindows_qq);
            ImageView qzoneBtn = (ImageView) popView.findViewById(R.id.item_popupwindows_qzone);
            ImageView sinaBtn = (ImageView) popView.findViewById(R.id.item_popupwindows_sina);

            nextImage = (ImageView) popView.findViewById(R.id.knot_play_next_img);

            // Close only dismisses; the next text and image both dismiss and then ask the activity
            // to run the page's nextKontInfo script.
            popView.findViewById(R.id.knot_play_close_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupTtileShareWindows.this.dismiss();
                }
            });

            popView.findViewById(R.id.knot_play_next_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupTtileShareWindows.this.dismiss();
                    ((KnotWebViewActivity) mContext).nextKontInfo();
                }
            });

            nextImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupTtileShareWindows.this.dismiss();
                    ((KnotWebViewActivity) mContext).nextKontInfo();
                }
            });

            // The two WeChat buttons differ only in the boolean passed to shareWeb. Each share
            // button dismisses the popup whether or not the share could start.
            weixinBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!WXShareHelper.getInstance().isWXAppInstalled()) {
                        AppUtils.showMsgCenter(mContext, "您没有安装微信客户端");
                    } else {
                        // Only the WeChat targets check that the app is installed; the QQ, Qzone
                        // and Weibo targets call their helpers directly.
                        WXShareHelper.getInstance().shareWeb(mContext, PopupTtileShareWindows.this.url, PopupTtileShareWindows.this.icon, title, PopupTtileShareWindows.this.content, false, PopupTtileShareWindows.this.transaction);
                    }
                    PopupTtileShareWindows.this.dismiss();
                }
            });

            wxcicleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!WXShareHelper.getInstance().isWXAppInstalled()) {
                        AppUtils.showMsgCenter(mContext, "您没有安装微信客户端");
                    } else {
                        WXShareHelper.getInstance().shareWeb(mContext, PopupTtileShareWindows.this.url, PopupTtileShareWindows.this.icon, title, PopupTtileShareWindows.this.content, true, PopupTtileShareWindows.this.transaction);
                    }
                    PopupTtileShareWindows.this.dismiss();
                }
            });

            qqBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QQShareHelper.getInstance().shareToQQ(mContext, PopupTtileShareWindows.this.title, PopupTtileShareWindows.this.content, PopupTtileShareWindows.this.url, PopupTtileShareWindows.this.icon);
                    PopupTtileShareWindows.this.dismiss();
                }
            });

            qzoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QQShareHelper.getInstance().shareToQzone(mContext, PopupTtileShareWindows.this.title, PopupTtileShareWindows.this.content, PopupTtileShareWindows.this.url, PopupTtileShareWindows.this.icon);
                    PopupTtileShareWindows.this.dismiss();
                }
            });

            sinaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WeiboShareHelper.getInstance(mContext).shareWeb(PopupTtileShareWindows.this.title, PopupTtileShareWindows.this.content, PopupTtileShareWindows.this.url, PopupTtileShareWindows.this.icon, PopupTtileShareWindows.this.transaction);
                    PopupTtileShareWindows.this.dismiss();
                }
            });
        }

        public void setTransaction(String transaction) {
            this.transaction = transaction;
        }

        /**
         * Title, content, link and icon used by every share button.
         */
        public void initData(String title, String content, String url, String icon) {
            this.title = title;
            this.content = content;
            this.url = url;
            this.icon = icon;
        }

        /**
         * Loads the next knot's main_video pic into the next image. Invalid JSON leaves the image
         * empty without an error.
         */
        public void setNextKnotInfoStr(String nextKnotInfoStr) {
            this.nextKnotInfoStr = nextKnotInfoStr;
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(nextKnotInfoStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jsonObject != null) {
                ImageCacheUtil.bindImage(mContext, nextImage, JSONUtil.getString(JSONUtil.getJSONObject(jsonObject, "main_video"), "pic"), "media");
            }
        }
    }

    /**
     * Only event type 1 (a feed to publish) is handled. The progress dialog is dismissed in the
     * listener, which is called on both success and failure.
     */
    public void onEventMainThread(AppBusEvent.FeedFragmentEvent ffe) {
        switch (ffe.type) {
            case 1: {
                showProgressDialog("上传视频");
                FeedPublishHelper feedPublishHelper = new FeedPublishHelper(this, loginUser);
                feedPublishHelper.setKnot_id(knotId);
                feedPublishHelper.publish(ffe.feed, new com.lordara.lordara.helper.FeedPublishHelper.FeedPublishListener() {
                    @Override
                    public void onPublishResult(boolean success, Feed feed) {
                        dismissProgressDialog();
                        if (success) {
                            // The page re-reads its live view only when the record post succeeded.
                            mWebView.loadUrl("javascript:refreshKnotLiveView()");//刷新最新的视频状态
                        }
                    }
                });
                break;
            }
        }
    }

    public void onEventMainThread(AppBusEvent.CollectEvent event) {
        // Reacts only to type-6 collect events whose id equals this screen's titleStr;
        // TextUtils.equals also covers a null titleStr.
        if (6 == event.getCollectInfo().getType() && TextUtils.equals(event.getCollectInfo().getId(), titleStr)) {
            if (collectStateInfo == null) {
                getCollectInfo();
            } else {
                // With a known state, the event's change type becomes the new state, e.g. 2 after
                // an uncollect, so the checkbox clears.
                collectStateInfo.setState(event.getChangType());
                initCollectData();
            }
        }
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled child screen changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A selected video is passed on to FeedAddVideoActivity.
                case Constants.CODE_SELECT_VIDEO:
                    VideoInfo videoInfo = data.getParcelableExtra("video");
                    Intent videoIntent = new Intent(this, FeedAddVideoActivity.class);
                    videoIntent.putExtra("video", videoInfo);
                    startActivity(videoIntent);
                    break;
                // On the knot-info page only the live view is refreshed through script; any other
                // page is reloaded completely.
                case Constants.CODE_KNOT_REFRESH:
                    if (mWebView.getUrl().contains("web-knot-info/index.html")) {
                        mWebView.loadUrl("javascript:refreshKnotLiveView()");//刷新最新的视频状态
                    } else {
                        mWebView.reload();//刷新视频像情况
                    }
                    break;
            }
        }
    }

    /**
     * 推送视频到k线直播视频
     */
    static class FeedPublishHelper {

        private User loginUser;
        private Activity mActivity;
        /**
         * Shared by all uploads of this helper: once a token lookup or an upload fails it becomes
         * true, and every UpCancellationSignal built here then cancels.
         */
        boolean isCancelled = false;
        private Feed feed;
        /**
         * Incremented once per uploadFile call.
         */
        int uploadLength;
        int haveUploadLength;
        private com.lordara.lordara.helper.FeedPublishHelper.FeedPublishListener listener;

        private String knot_id;

        public FeedPublishHelper(Activity mActivity, User loginUser) {
            this.mActivity = mActivity;
            this.loginUser = loginUser;
        }

        public void setKnot_id(String knot_id) {
            this.knot_id = knot_id;
        }

        /**
         * Needs a video feed with vu set. If both vtu and vu are remote URLs, the record is posted
         * at once; if the cover (vtu) is local, it is uploaded first with type null; otherwise a
         * local video is uploaded with type ".mp4". Other feeds are ignored and the listener is
         * never called.
         */
        public void publish(Feed feed, com.lordara.lordara.helper.FeedPublishHelper.FeedPublishListener listener) {
            this.feed = feed;
            this.listener = listener;
            if (feed.fty == Feed.Type.VIDEO.value() && feed.vu != null) {
                if (feed.vtu.startsWith("http") && feed.vu.startsWith("http")) {
                    pushKnotVideo(feed);
                } else if (!feed.vtu.startsWith("http")) {
                    File file = new File(feed.vtu);
                    uploadFile(null, file, 0);
                } else {
                    if (!feed.vu.startsWith("http")) {
                        File file = new File(feed.vu);
                        uploadFile(".mp4", file, 0);
                    }
                }
            }
        }

        /**
         * type null marks the cover upload and ".mp4" the video upload; doSuccess uses this to
         * decide which field gets the returned URL and what comes next.
         */
        private void uploadFile(final String type, final File uploadFile, int position) {
            new UploadTokenGetHelper(mActivity).getUploadToken(uploadFile, loginUser.tk, type, new UploadTokenGetListener() {
                @Override
                public void onGetToken(final String token, final String fileName, final String url, final int flag) {

                    // A null token does not stop the flow here; the flag makes any upload that
                    // follows cancel itself.
                    if (token == null) {
                        isCancelled = true;
                    }

                    // flag 1 skips the upload and goes straight to doSuccess with the URL from the
                    // token lookup.
                    if (flag == 1) {
                        doSuccess(url);
                    } else {
                        if (type == null) {
                            // Cover images are compressed off the main thread with
                            // byteCompressImage(path, 1024, 1024L). The result is posted back to
                            // the main looper before the upload starts.
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    final byte[] data = PhotoUploadModel.byteCompressImage(uploadFile.getAbsolutePath(), 1024, 1024L);
                                    new Handler(OutingApplication.getInstance().getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If compression gives no bytes, the original file is
                                            // uploaded instead.
                                            if (data != null && data.length > 0) {
                                                upFile(data, token, fileName, url);
                                            } else {
                                                upFile(token, fileName, url);
                                            }
                                        }
                                    });
                                }
                            });
                            // shutdown lets the queued compression finish and then ends the
                            // thread, so each cover upload uses one short-lived thread.
                            executor.shutdown();
                        } else {
                            upFile(token, fileName, url);
                        }
                    }
                }

                // Uploads the compressed bytes under fileName. Status 200 continues the chain; any
                // other status marks the feed status -2, shows a failure toast and reports
                // failure.
                private void upFile(byte[] data, String token, final String fileName, final String url) {
                    UploadManager uploadManager = new UploadManager();
                    uploadManager.put(data, fileName, token, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject res) {
                            if (info.statusCode == 200) {
                                doSuccess(url);
                            } else {
                                isCancelled = true;
                                feed.status = -2;
                                AppUtils.showMsgCenter(mActivity, "发布失败");
                                publishError();
                            }
                        }
                    }, new UploadOptions(null, null, false, null, new UpCancellationSignal() {
                        @Override
                        public boolean isCancelled() {
                            return isCancelled;
                        }
                    }));
                }

                // Same as the byte upload, but it sends the file itself; it is used for videos and
                // for covers whose compression gave nothing.
                private void upFile(String token, final String fileName, final String url) {
                    UploadManager uploadManager = new UploadManager();
                    uploadManager.put(uploadFile, fileName, token, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject res) {
                            if (info.statusCode == 200) {
                                doSuccess(url);
                            } else {
                                isCancelled = true;
                                feed.status = -2;
                                AppUtils.showMsgCenter(mActivity, "发布失败");
                                publishError();
                            }
                        }
                    }, new UploadOptions(null, null, false, null, new UpCancellationSignal() {
                        @Override
                        public boolean isCancelled() {
                            return isCancelled;
                        }
                    }));
                }

                // Only video feeds continue past this point.
                private void doSuccess(String url) {
                    if (feed.fty == Feed.Type.VIDEO.value()) {
                        // After a cover upload, vtu takes the remote URL and the video in vu is
                        // uploaded next, unless it is already remote. After the video upload, vu
                        // takes the remote URL and the record is posted.
                        if (type == null) {
                            feed.vtu = url;
                            if (feed.vu.startsWith("http")) {
                                pushKnotVideo(feed);
                            } else {
                                File file = new File(feed.vu);
                                uploadFile(".mp4", file, 0);
                            }
                        } else {
                            feed.vu = url;
                            pushKnotVideo(feed);
                        }
                    }
                }
            });//上传
            // Counts the upload as started as soon as the token request is made, before any
            // result.
            uploadLength++;
        }

        /**
         * Turns the feed into the live-record payload: duration vl as a string, cover vtu, video
         * vu and text fn. It is posted with type 5 under the title "knot_" + knot_id, e.g.
         * "knot_42", the same form as the activity's collect key.
         */
        public void pushKnotVideo(Feed feedInfo) {
            OutdoorsActivityLiveVideoInfo outdoorsActivityLiveVideoInfo = new OutdoorsActivityLiveVideoInfo();
            outdoorsActivityLiveVideoInfo.setTime(feedInfo.vl + "");
            outdoorsActivityLiveVideoInfo.setCoverImage(feedInfo.vtu);
            outdoorsActivityLiveVideoInfo.setUrl(feedInfo.vu);
            final OutdoorsActivityLiveVideoData outdoorsActivityLiveVideoData = new OutdoorsActivityLiveVideoData();
            outdoorsActivityLiveVideoData.setVideoInfo(outdoorsActivityLiveVideoInfo);
            outdoorsActivityLiveVideoData.setText(feedInfo.fn);

            new HttpHelper(mActivity).post(Request.getRequset("/outing/live/record_update"), new AbstractHttpListener() {

                @Override
                public TreeMap<String, Object> getParams(Request request) {
                    TreeMap<String, Object> params = new TreeMap<>();
                    params.put("token", loginUser.tk);
                    params.put("type", 5);
                    params.put("title", "knot_" + knot_id);
                    // The payload is sent as a Gson JSON string in the "content" parameter.
                    params.put("content", new Gson().toJson(outdoorsActivityLiveVideoData));
                    return params;
                }

                @Override
                public void doInBackground(Request request, Response response) {
                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {

                    }
                }

                @Override
                public void doInUI(Request request, Response response) {
                    // On success the response's record_id fills a live-info object and the
                    // listener gets true; on failure the server message is shown and the listener
                    // gets false.
                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                        AppUtils.showMsgCenter(mActivity, "视频上传成功");
                        String record_id = response.modelFrom(String.class, "record_id");
                        OutdoorsActiveLiveInfo outdoorsActiveLiveInfo = new OutdoorsActiveLiveInfo();
                        outdoorsActiveLiveInfo.setId(record_id);
                        outdoorsActiveLiveInfo.setType(5);
                        outdoorsActiveLiveInfo.setInfo(outdoorsActivityLiveVideoData);
                        // Time point in seconds: 12345678 ms becomes 12345.
                        outdoorsActiveLiveInfo.setTime_point(System.currentTimeMillis() / 1000);
                        outdoorsActiveLiveInfo.setCreator_id(loginUser.ui + "");
                        publishSuccess();
                    } else {
                        AppUtils.showMsgCenter(mActivity, response.getMsg());
                        publishError();
                    }
                }
            });
        }

        /**
         * Both result callbacks check for a null listener, so publish may be given none.
         */
        private void publishSuccess() {
            if (listener != null) {
                listener.onPublishResult(true, feed);
            }
        }

        private void publishError() {
            if (listener != null) {
                listener.onPublishResult(false, feed);
            }
        }

        /**
         * Same shape as the listener in the helper package; the code in this file passes that
         * helper-package type, not this nested one.
         */
        public interface FeedPublishListener {
            void onPublishResult(boolean success, Feed feed);
        }
    }
}
