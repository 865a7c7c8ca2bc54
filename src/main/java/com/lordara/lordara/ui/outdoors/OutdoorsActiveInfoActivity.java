/*
 * Shows the details of one outdoor activity and lets the user view its cover, open related web
 * pages, call the contact, sign up, share it and bookmark it. The activity arrives either as a
 * serialized extra or as an id that is fetched first. Once the activity is known, init binds the
 * views, listeners and summary fields, then starts the itinerary request and the bookmark-state
 * request. Each onResume reloads the full record from the activity list endpoint and fills the
 * remaining fields through refreshData. EventBus, registered in onCreate and dropped in onDestroy,
 * delivers login changes, share results matched by a random transaction token, and bookmark
 * changes that update the check mark.
 */
package com.lordara.lordara.ui.outdoors;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.util.TimeTransHelper;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.CollectStateInfo;
import com.lordara.lordara.bean.OutdoorsActiveInfo;
import com.lordara.lordara.bean.OutdoorsActiviteInstruction;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.CheckCollectListener;
import com.lordara.lordara.listener.OutdoorsActiveListGetListener;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.windows.PopupShareWindows;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.mm.sdk.modelbase.BaseResp;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 活动详情
 */
public class OutdoorsActiveInfoActivity extends BaseActionBarActivity
        implements View.OnClickListener {
    /**
     * Shared by every request, click handler and event handler here. It is null only while the
     * id-based fetch is pending. Many handlers read it without a null check, so they may only run
     * after it is set.
     */
    private OutdoorsActiveInfo outdoorsActiveInfo;//活动详情
    /**
     * Set in the background half of the itinerary request from the response's info object.
     */
    private OutdoorsActiviteInstruction outdoorsActiviteInstruction;//活动安排
    /**
     * Read only when no serialized activity was passed; it becomes the single id in the list
     * lookup.
     */
    private String activity_id;
    /**
     * Created on the first tap of the title and then reused, so the same instance is never added
     * twice.
     */
    private OutdoorsContentFragement outdoorsContentFragement;
    private OutdoorsNoticeFragement outdoorsNoticeFragement;

    private TextView addressText;
    private TextView numText;
    private TextView priceText;
    private TextView telText;
    private TextView rendezvousTimeText;
    private TextView rendezvousAddressText;
    private TextView timeText;
    private TextView titleText;
    private ImageView imageView;
    private ImageView shareIv;
    private CheckedTextView collectText;
    /**
     * Bookmark state for this activity. It stays null until getCollectInfo answers, and while it
     * is null doCollect requests it again instead of toggling.
     */
    private CollectStateInfo collectStateInfo;
    /**
     * Regenerated on every share tap. Share callbacks from either platform are acted on only if
     * they carry this same token, so results from shares started elsewhere are ignored.
     */
    private String transaction;//用于匹配分享回调

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any request starts so that login, share and bookmark events arriving
        // during the first fetch reach this screen; the unregister in onDestroy balances it.
        EventBus.getDefault().register(this);
        setContentView(R.layout.outdoors_active_info_layout);
        // There are two entry paths: a full serialized activity, or just an id under activity_id.
        // With neither, the screen shows an error and closes.
        outdoorsActiveInfo = (OutdoorsActiveInfo) getIntent().getSerializableExtra("outdoorsActiveInfo");
        if (outdoorsActiveInfo != null) {
            init();
        } else {
            activity_id = getIntent().getStringExtra("activity_id");
            if (!TextUtils.isEmpty(activity_id)) {
                reqeustData();
            } else {
                AppUtils.showMsg(this, "参数异常");
                finish();
            }
        }
    }

    /**
     * Looks up one activity by id using a fresh main-thread Handler. On a non-empty result the
     * first item becomes the activity, the views are built, and the full record is loaded at once,
     * because onResume skipped its reload while the activity was still null. A null or empty
     * result leaves the screen unbound.
     */
    private void reqeustData() {
        ModelGetHelper modelGetHelper = new ModelGetHelper(this, new Handler());
        ArrayList<String> list = new ArrayList<>();
        list.add(activity_id);
        modelGetHelper.getOutdoorsActiveList(list, loginUser.tk, new OutdoorsActiveListGetListener() {
            @Override
            public void onGetOutdoorsActiveInfos(List<OutdoorsActiveInfo> outdoorsActiveInfos) {
                if (outdoorsActiveInfos != null && outdoorsActiveInfos.size() > 0) {
                    outdoorsActiveInfo = outdoorsActiveInfos.get(0);
                    init();
                    getOutdoorsActiveInfo();
                }
            }
        });
    }

    /**
     * Order matters: views must be looked up before listeners are attached and data is bound, and
     * both requests read the activity id, so the activity must already be set.
     */
    private void init() {
        initView();
        initListener();
        initData();
        getOutdoorsActiviteInstruction();
        getCollectInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guard stops a request while the id-based fetch is still pending. Otherwise, every
        // return to this screen reloads the record so that values such as the enrolment count stay
        // current.
        if (outdoorsActiveInfo != null) {
            getOutdoorsActiveInfo();
        }
    }

    //----------------------------------------------------数据调用------------------------------------------------
    private void getOutdoorsActiveInfo() {
        // Posts the token and activity id. doInBackground parses activity_list off the UI thread
        // into the listener's field, and doInUI then reads that field. Only a list of exactly one
        // item replaces the activity; zero or several items leave it unchanged.
        new HttpHelper(this).post(Request.getRequset("/outingstrategy/app/activity_sys/activity_list"),
                new AbstractHttpListener() {
                    List<OutdoorsActiveInfo> outdoorsActiveInfoList;

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            if (outdoorsActiveInfoList != null && outdoorsActiveInfoList.size() == 1) {
                                outdoorsActiveInfo = outdoorsActiveInfoList.get(0);
                                // Responses served from cache are not written back, so only fresh
                                // network data updates the model cache.
                                if (!response.isCache()) {
                                    ModelCacheUtil.getInstance().saveOutdoorsActiveInfo(outdoorsActiveInfo);
                                }
                                refreshData();
                            }
                        }
                    }

                    @Override
                    public void doInBackground(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            outdoorsActiveInfoList = response.listFrom(
                                    OutdoorsActiveInfo.class, "activity_list");
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        params.put("activity_id", outdoorsActiveInfo.getId());
                        return params;
                    }
                });
    }

    /**
     * 获取行程安排
     */
    private void getOutdoorsActiviteInstruction() {
        // Uses the same token and activity id parameters as the list request; the parsed itinerary
        // is stored in outdoorsActiviteInstruction during doInBackground.
        new HttpHelper(this).post(Request.getRequset("/outingstrategy/app/activity_sys/activity_instruction"),
                new AbstractHttpListener() {

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                        }
                    }

                    @Override
                    public void doInBackground(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            outdoorsActiviteInstruction = response.modelFrom(OutdoorsActiviteInstruction.class, "info");
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        params.put("activity_id", outdoorsActiveInfo.getId());
                        return params;
                    }
                });
    }

    /**
     * 获取收藏信息
     */
    private void getCollectInfo() {
        // The 4 is the same bookmark type that the CollectEvent handler matches on; the result
        // replaces collectStateInfo and refreshes the check mark.
        new ModelGetHelper(this).getCollectInfo(CachePolicy.POLICY_ON_NET_ERROR, loginUser.tk,
                4, outdoorsActiveInfo.getId(), new CheckCollectListener() {
                    @Override
                    public void onCheckCollect(CollectStateInfo collectinfo) {
                        collectStateInfo = collectinfo;
                        initCollectData();
                    }
                });
    }

    private void initCollectData() {
        if (collectStateInfo != null) {
            // A state of 1 checks the box and any other value unchecks it.
            collectText.setChecked(collectStateInfo.getState() == 1 ? true : false);
        }
    }

    /**
     * 收藏与取消收藏
     */
    private void doCollect() {
        // Sends the opposite state: 2 when the current state is 1, otherwise 1. The check mark is
        // not changed here; the CollectEvent handler updates it.
        if (collectStateInfo != null) {
            if (collectStateInfo.getState() == 1) {
                new ModelGetHelper(this).doChangeCollect(loginUser.tk,
                        4, outdoorsActiveInfo.getId(), 2);
            } else {
                new ModelGetHelper(this).doChangeCollect(loginUser.tk,
                        4, outdoorsActiveInfo.getId(), 1);
            }
        } else {
            // Without a known state there is nothing to toggle, so the user is told and the state
            // is requested again for the next tap.
            AppUtils.showMsg(this, "获取收藏信息异常");
            getCollectInfo();
        }
    }

    public void onEventMainThread(AppBusEvent.UserEvent event) {
        // Type 6 reloads the stored login. If the user is now logged out, meaning a null user or
        // an empty token, the screen closes, since every request here sends the token.
        if (event.type == 6) {
            loginUser = SharePrefUtil.getInstance().getLoginUser();
            refreshLoginView();
        }
    }

    private void refreshLoginView() {
        if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    protected void initView() {
        timeText = (TextView) findViewById(R.id.outdoors_active_info_time_text);
        titleText = (TextView) findViewById(R.id.outdoors_info_title_tv);
        addressText = (TextView) findViewById(R.id.outdoors_active_info_address_text);
        numText = (TextView) findViewById(R.id.outdoors_active_info_num_text);
        priceText = (TextView) findViewById(R.id.outdoors_active_info_price_text);
        telText = (TextView) findViewById(R.id.outdoors_active_info_tel_text);
        rendezvousTimeText = (TextView) findViewById(R.id.outdoors_active_info_rendezvous_time_text);
        rendezvousAddressText = (TextView) findViewById(R.id.outdoors_active_info_rendezvous_address_text);
        imageView = (ImageView) findViewById(R.id.outdoors_info_bg_iv);
        shareIv = (ImageView) findViewById(R.id.outdoors_info_share_iv);
        collectText = (CheckedTextView) findViewById(R.id.outdoors_info_collect_iv);
        // Sizes the header to a 5:4 width-to-height ratio; a 1080-pixel-wide screen gives 1080 / 5
        // * 4 = 864 pixels of height.
        findViewById(R.id.outdoors_active_info_view).getLayoutParams().height =
                (int) (AppUtils.getScreenWidth() / 5.0 * 4.0);
    }

    private void initListener() {
        imageView.setOnClickListener(this);
        findViewById(R.id.outdoors_info_back_iv).setOnClickListener(this);
        findViewById(R.id.outdoors_info_introduce_tv).setOnClickListener(this);
        findViewById(R.id.outdoors_active_info_explain_tv).setOnClickListener(this);
        findViewById(R.id.outdoors_active_info_live_tv).setOnClickListener(this);
        findViewById(R.id.outdoors_info_scenery_tv).setOnClickListener(this);
        findViewById(R.id.outdoors_active_info_live_call_view).setOnClickListener(this);
        findViewById(R.id.outdoors_active_info_live_apply_view).setOnClickListener(this);
        shareIv.setOnClickListener(this);
        collectText.setOnClickListener(this);
    }

    private void initData() {
        // A non-empty title acts as the check that the record has content; without one, the date
        // range, title and cover keep their previous values. Start and end times go to Date as
        // millisecond values and are shown as year/month/day joined by a hyphen.
        if (!TextUtils.isEmpty(outdoorsActiveInfo.getTitle())) {
            timeText.setText(TimeTransHelper.dateToString(new Date(outdoorsActiveInfo.getStart_time()), "yyyy/MM/dd")
                    + "-" + TimeTransHelper.dateToString(new Date(outdoorsActiveInfo.getEnd_time()), "yyyy/MM/dd"));
            titleText.setText(outdoorsActiveInfo.getTitle());
            ImageCacheUtil.bindImage(this, imageView, outdoorsActiveInfo.getCover_url(), "auto");
        }
    }

    /**
     * 刷新数据
     */
    private void refreshData() {
        // Runs initData again so the title, dates and cover match the reloaded record. It then
        // fills the location, the enrolment against the upper limit (12 enrolled out of 30 shows
        // 12/30), the price per person, the contact, and the assembly time and place.
        initData();
        addressText.setText(outdoorsActiveInfo.getLocation());
        numText.setText(outdoorsActiveInfo.getEnroll_num() + "/" + outdoorsActiveInfo.getUpper());
        priceText.setText(outdoorsActiveInfo.getPrice() + "元/人");
        telText.setText(outdoorsActiveInfo.getContact());
        // The assembly time includes hours and minutes, unlike the date range.
        rendezvousTimeText.setText(TimeTransHelper.dateToString(new Date(outdoorsActiveInfo.getAssemble_time()), "yyyy/MM/dd HH:mm"));
        rendezvousAddressText.setText(outdoorsActiveInfo.getAssemble_place());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.outdoors_info_bg_iv:
                // Opens the cover full screen with a zoom transition; only the URL is passed.
                Intent intent = new Intent(this, ImageActivity.class);
                intent.putExtra("url", outdoorsActiveInfo.getCover_url());
                startActivity(intent);
                overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
                break;
            case R.id.outdoors_info_title_tv://活动描述
                // The fragment receives the activity as it was on this first creation. A tap while
                // the fragment is already added does nothing.
                if (outdoorsContentFragement == null) {
                    outdoorsContentFragement = new OutdoorsContentFragement();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("outdoorsInfo", outdoorsActiveInfo);
                    outdoorsContentFragement.setArguments(bundle);
                } else if (outdoorsContentFragement.isAdded()) {
                    break;
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
                ft.add(R.id.tab_content, outdoorsContentFragement);
                // The back stack entry, keyed by the fragment's class, lets back remove the
                // overlay from tab_content.
                ft.addToBackStack(outdoorsContentFragement.getClass().toString());
                // Allowing state loss lets the commit go through even after state is saved, at the
                // cost of the change being dropped if the activity is recreated.
                ft.commitAllowingStateLoss();
                break;
            case R.id.outdoors_info_back_iv:
                onBackPressed();
                break;
            case R.id.outdoors_info_share_iv:
                PopupShareWindows popupShareWindows = new PopupShareWindows(this,
                        getWindow().getDecorView());
                TreeMap<String, Object> param = new TreeMap<>();
                param.put("activity_id", outdoorsActiveInfo.getId());
                // The shared link is built from the activity id; the title, subtitle and cover
                // supply the share card.
                popupShareWindows.initData(outdoorsActiveInfo.getTitle(),
                        outdoorsActiveInfo.getSub_title(), HttpHelper.createGetUrl("/sharing/web-orangutan-outdoors-activity", param),
                        outdoorsActiveInfo.getCover_url());
                // Each share gets a new 32-character token with the hyphens removed; the Weibo and
                // WeChat handlers below compare incoming results against it.
                transaction = UUID.randomUUID().toString().replaceAll("-", "");
                popupShareWindows.setTransaction(transaction);
                break;
            case R.id.outdoors_info_collect_iv:
                doCollect();
                break;
            case R.id.outdoors_info_introduce_tv:
                // The introduction page is the only web page here opened with sharing enabled, so
                // it also passes the icon and the subtitle as content.
                intent = new Intent(this, BearX5WebViewActivity.class);
                intent.putExtra("title", outdoorsActiveInfo.getTitle());
                intent.putExtra("share", true);
                intent.putExtra("icon", outdoorsActiveInfo.getCover_url());
                intent.putExtra("content", outdoorsActiveInfo.getSub_title());
                TreeMap<String, String> param1 = new TreeMap<>();
                param1.put("activity_id", outdoorsActiveInfo.getId());
                intent.putExtra("url", HttpHelper.createGetUrl("/lordara-h5/web-huo-dong-xing-cheng-jie-shao/index.html", param1));
                startActivity(intent);
                break;
            case R.id.outdoors_info_scenery_tv:
                intent = new Intent(this, BearX5WebViewActivity.class);
                intent.putExtra("title", "风景特色");
                intent.putExtra("share", false);
                TreeMap<String, String> param2 = new TreeMap<>();
                param2.put("activity_id", outdoorsActiveInfo.getId());
                intent.putExtra("url", HttpHelper.createGetUrl("/lordara-h5/web-huo-dong-feng-jing-te-se/index.html", param2));
                startActivity(intent);
                break;
            case R.id.outdoors_active_info_explain_tv:
                intent = new Intent(this, BearX5WebViewActivity.class);
                intent.putExtra("title", "活动说明");
                intent.putExtra("share", false);
                TreeMap<String, String> param4 = new TreeMap<>();
                param4.put("activity_id", outdoorsActiveInfo.getId());
                intent.putExtra("url", HttpHelper.createGetUrl("/lordara-h5/web-huo-dong-shuo-ming/index.html", param4));
                startActivity(intent);
                break;
            case R.id.outdoors_active_info_live_tv:
                intent = new Intent(this, OutdoorsActiveLiveActivity.class);
                intent.putExtra("outdoorsActiveInfo", outdoorsActiveInfo);
                startActivity(intent);
                break;
            case R.id.outdoors_active_info_live_call_view:
                // Opens the dialer with the number filled in rather than placing the call; an
                // empty contact shows a message instead.
                if (!TextUtils.isEmpty(outdoorsActiveInfo.getContact())) {
                    intent = new Intent(Intent.ACTION_DIAL);
                    Uri mUri = Uri.parse("tel:" + outdoorsActiveInfo.getContact());
                    intent.setData(mUri);
                    startActivity(intent);
                } else {
                    AppUtils.showMsg(this, "获取联系方式失败");
                }
                break;
            case R.id.outdoors_active_info_live_apply_view:
                // The default message covers unknown statuses. Status 1 is the only status that
                // can open the sign-up form, and only while enrolment is below the upper limit; 30
                // of 30 shows the full message. Clearing msgStr on success suppresses the toast.
                String msgStr = "当前活动状态不可报名";
                switch (outdoorsActiveInfo.getStatus()) {
                    case 3:
                        msgStr = "活动已开始";
                        break;
                    case 4:
                        msgStr = "活动已结束";
                        break;
                    case 1:
                        if (outdoorsActiveInfo.getEnroll_num() >= outdoorsActiveInfo.getUpper()) {
                            msgStr = "活动人数已达到上限";
                        } else {
                            msgStr = "";
                            intent = new Intent(this, BearX5WebViewActivity.class);
                            intent.putExtra("title", "报名信息填写");
                            intent.putExtra("share", false);
                            TreeMap<String, String> param5 = new TreeMap<>();
                            param5.put("activity_id", outdoorsActiveInfo.getId());
                            intent.putExtra("url", HttpHelper.createGetUrl("/lordara-h5/web-huo-dong-xin-xi-tian-xie/index.html", param5));
                            startActivity(intent);
                        }
                        break;
                    case 2:
                        msgStr = "活动报名已截止";
                        break;
                    default:
                        break;
                }
                if (!TextUtils.isEmpty(msgStr)) {
                    AppUtils.showMsg(this, msgStr);
                }
                break;
        }
    }

    public void onEventMainThread(final AppBusEvent.WeiboEvent weiboEvent) {
        // Only the share started from this screen is reported, because the token must match the
        // one set on the last share tap.
        if (TextUtils.equals(weiboEvent.baseResp.transaction, transaction)) {
            onResponse(weiboEvent.baseResp);
        }
    }

    public void onResponse(BaseResponse baseResp) {
        // Weibo codes other than these three show nothing.
        switch (baseResp.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                AppUtils.showMsg(this, "分享成功");
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                AppUtils.showMsg(this, "分享取消");
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                AppUtils.showMsg(this, "分享失败" + "Error Message: " + baseResp.errMsg);
                break;
        }
    }

    public void onEventMainThread(AppBusEvent.WeixinEvent event) {
        // Only type 2 events with a matching token are handled. The result starts as failure, so
        // any code other than the three listed reports a failed share.
        if (event.type == 2 && TextUtils.equals(event.transaction, transaction)) {
            String result = "分享失败";
            switch (event.status) {
                case BaseResp.ErrCode.ERR_OK:
                    result = "分享成功";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = "分享取消";
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    result = "分享被拒绝";
                    break;
            }
            AppUtils.showMsg(this, result);
        }
    }

    /**
     * 变更收藏状态：添加收藏或者取消收藏
     *
     * @param event
     */
    public void onEventMainThread(AppBusEvent.CollectEvent event) {
        // Applies only to bookmark events of type 4 for this activity's id, and the null check
        // covers events that arrive before the id-based fetch finishes. If the state is unknown it
        // is fetched; otherwise the event's change type becomes the new state directly, so it
        // carries the same 1 or 2 values that doCollect sends.
        if (outdoorsActiveInfo != null && 4 == event.getCollectInfo().getType()
                && TextUtils.equals(event.getCollectInfo().getId(), outdoorsActiveInfo.getId())) {
            if (collectStateInfo == null) {
                getCollectInfo();//collectInfo为空时获取
            } else {
                collectStateInfo.setState(event.getChangType());//更新state
                initCollectData();
            }
        }
    }
}
