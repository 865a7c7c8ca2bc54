/*
 * Shows an outdoor activity's live feed: a header with the activity's cover, title, share and
 * collect controls, above a two-column staggered grid of records loaded page by page, with a
 * placeholder entry always kept at index 0. onCreate reads the activity object from the intent,
 * builds the views and adapter, then starts three separate requests: activity details, collect
 * state and page 1 of the feed. Each page's creator ids are fetched as users into a map that the
 * adapter shares, so cells rebind once names and avatars arrive. Tapping a type-0 cell starts a
 * pick, crop, token, upload and publish chain that ends by inserting the new record at index 1.
 * Share and collect results return as EventBus events, matched by a per-share transaction id or by
 * the activity id.
 */
package com.lordara.lordara.ui.outdoors;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.CollectStateInfo;
import com.lordara.lordara.bean.OutdoorsActiveInfo;
import com.lordara.lordara.bean.OutdoorsActiveLiveInfo;
import com.lordara.lordara.bean.OutdoorsActivityLiveImageInfo;
import com.lordara.lordara.bean.OutdoorsActivityLiveImagesData;
import com.lordara.lordara.bean.OutdoorsActivityLiveTextInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.UserViewHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.CheckCollectListener;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.listener.UsersGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.SimpleRecyclerViewBaseAdapter;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.ui.crop.UCrop;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.CircularImage;
import com.lordara.lordara.view.ScaleImageView;
import com.lordara.lordara.view.SpacesItemDecoration;
import com.lordara.lordara.view.list.LoadMoreRecyclerView;
import com.lordara.lordara.view.list.PullMoreRecyclerViewFrame;
import com.lordara.lordara.view.windows.PopupShareWindows;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.mm.sdk.modelbase.BaseResp;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Screen for one activity's live records; acts as the click listener for every header control, and
 * receives Weibo, Weixin and collect events through EventBus while registered between onCreate and
 * onDestroy.
 */
public class OutdoorsActiveLiveActivity extends BaseActionBarActivity implements View.OnClickListener {
    private TextView titleText;
    private ImageView shareIv;
    private CheckedTextView collectText;
    private ImageView imageView;
    private OutdoorsActiveInfo outdoorsActiveInfo;
    private OutdoorsContentFragement outdoorsContentFragement;
    private ActiveLiveAdapter activeLiveAdapter;
    private LoadMoreRecyclerView liveRecyclerView;
    private PullMoreRecyclerViewFrame mPullFrame;
    private ModelGetHelper modelGetHelper;
    private CollectStateInfo collectStateInfo;
    /**
     * Id of the most recent share popup; share result events are reported only when their
     * transaction equals this value.
     */
    private String transaction;
    /**
     * Creator id string to User, filled by usersGetListener; the adapter holds this same instance,
     * so puts made here show on the next rebind without copying.
     */
    private HashMap<String, User> userHashMap;
    /**
     * Last page that loaded successfully; load-more asks for page + 1, and this changes only on
     * success, so a failed request is retried with the same number.
     */
    private int page = 1;
    /**
     * -1 until a response reports max_page; no real page equals -1, so the page == maxPage stop
     * test cannot fire early. Pull-to-refresh resets it.
     */
    private int maxPage = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.outdoors_active_live_layout);
        outdoorsActiveInfo = (OutdoorsActiveInfo) getIntent().getSerializableExtra("outdoorsActiveInfo");
        initView();
        initListener();
        initData();
        getOutdoorsActiveInfo();
        getCollectInfo();
        getLiveList(1, CachePolicy.POLICY_ON_NET_ERROR);
    }

    /**
     * 获取活动的相册
     */
    private void getLiveList(final int num, CachePolicy cachePolicy) {
        new HttpHelper(this).post(Request.getRequset("/outing/live/record_get"), cachePolicy, new AbstractHttpListener() {
            // Filled in doInBackground and read in doInUI; both belong to this one listener
            // instance, so each request keeps its own list.
            List<OutdoorsActiveLiveInfo> list;
            int listSize;

            @Override
            public void doInBackground(Request request, Response response) {
                super.doInBackground(request, response);
                // Parsing runs in doInBackground; a missing record_list becomes an empty list so
                // doInUI can prepend to it and loop over it.
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    maxPage = response.modelFrom(Integer.class, "max_page");
                    list = response.listFrom(OutdoorsActiveLiveInfo.class, "record_list");
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    listSize = list.size();
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                if (status >= Constants.STATUS_SUCCESS) {
                    // Page 1 replaces the adapter data and prepends a fresh placeholder, so index
                    // 0 is still the placeholder after a refresh; later pages are appended.
                    page = num;
                    if (page == 1) {
                        list.add(0, new OutdoorsActiveLiveInfo());
                        activeLiveAdapter.setData(list);
                        liveRecyclerView.setDoMoreEnable(true);
                        mPullFrame.refreshComplete();
                    } else {
                        activeLiveAdapter.addData(list);
                    }
                    // Example: with max_page 3, a successful page 3 calls doneNoData, while page 2
                    // with ten records calls doneMore and leaves load-more active. An empty page
                    // or STATUS_NO_DATA also stops it.
                    if (listSize == 0 || status == Constants.STATUS_NO_DATA || page == maxPage)
                        liveRecyclerView.doneNoData();
                    else
                        liveRecyclerView.doneMore();
                    activeLiveAdapter.notifyDataSetChanged();
                    ArrayList<String> waitGetUserIds = new ArrayList<>();
                    // Each record's content string is parsed by type: type 3 is Gson-decoded into
                    // image data, and any other type is wrapped as text. Creator ids not yet
                    // cached are collected without duplicates, so twenty records from three
                    // uncached users produce one getUsers call for three ids.
                    for (OutdoorsActiveLiveInfo outdoorsActiveLiveInfo : list) {
                        switch (outdoorsActiveLiveInfo.getType()) {
                            case 3:
                                OutdoorsActivityLiveImagesData outdoorsActivityLiveImagesData = new Gson().fromJson(outdoorsActiveLiveInfo.getContent(), OutdoorsActivityLiveImagesData.class);
                                outdoorsActiveLiveInfo.setInfo(outdoorsActivityLiveImagesData);
                                break;
                            default:
                                OutdoorsActivityLiveTextInfo outdoorsActivityLiveTextInfo = new OutdoorsActivityLiveTextInfo();
                                outdoorsActivityLiveTextInfo.setText(outdoorsActiveLiveInfo.getContent());
                                outdoorsActiveLiveInfo.setInfo(outdoorsActivityLiveTextInfo);
                                break;
                        }
                        if (!TextUtils.isEmpty(outdoorsActiveLiveInfo.getCreator_id()) && !userHashMap.containsKey(outdoorsActiveLiveInfo.getCreator_id())) {
                            if (!waitGetUserIds.contains(outdoorsActiveLiveInfo.getCreator_id())) {
                                waitGetUserIds.add(outdoorsActiveLiveInfo.getCreator_id());
                            }
                        }
                    }
                    if (!waitGetUserIds.isEmpty()) {
                        modelGetHelper.getUsers(waitGetUserIds, loginUser.tk, usersGetListener);
                    }
                } else {
                    AppUtils.showMsgCenter(OutdoorsActiveLiveActivity.this, response.getMsg());
                    // A failure on page 1 ends the refresh animation; if the adapter holds only
                    // the placeholder there is nothing to show, so the full-screen error view
                    // offers a network-only reload.
                    if (num == 1) {
                        mPullFrame.refreshComplete();
                        if (activeLiveAdapter.getChildItemCount() == 1) {
                            showError(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showLoading();
                                    liveRecyclerView.setDoMoreEnable(true);
                                    getLiveList(1, CachePolicy.POLICY_NET_ONLY);
                                }
                            });
                        }
                    } else {
                        // Failures on later pages keep the loaded items and show a retry in the
                        // footer that requests the same page number again.
                        liveRecyclerView.doneError(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getLiveList(num, CachePolicy.POLICY_NOCACHE);
                            }
                        });
                    }
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                params.put("title", "xing_activity_" + outdoorsActiveInfo.getId());
                params.put("desc", "1");
                params.put("page", num);
                return params;
            }
        });
    }

    /**
     * 获取活动信息
     */
    private void getOutdoorsActiveInfo() {

        new HttpHelper(this).post(Request.getRequset("/outingstrategy/app/activity_sys/activity_list"), new AbstractHttpListener() {
            List<OutdoorsActiveInfo> outdoorsActiveInfoList;

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS && outdoorsActiveInfoList != null) {
                    if (outdoorsActiveInfoList.size() == 1) {
                        outdoorsActiveInfo = outdoorsActiveInfoList.get(0);
                        refreshData();
                    }
                }
            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS)
                    outdoorsActiveInfoList = response.listFrom(OutdoorsActiveInfo.class, "activity_list");
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                params.put("acticity_id", outdoorsActiveInfo.getId());
                return params;
            }
        });

    }

    private void getCollectInfo() {
        // The type code 5 used here is also sent by doCollect and is required of incoming
        // CollectEvents, so all three refer to the same kind of item.
        new ModelGetHelper(this).getCollectInfo(CachePolicy.POLICY_ON_NET_ERROR, loginUser.tk, 5, outdoorsActiveInfo.getId(), new CheckCollectListener() {
            @Override
            public void onCheckCollect(CollectStateInfo collectStateInfo) {
                OutdoorsActiveLiveActivity.this.collectStateInfo = collectStateInfo;
                initCollectData();
            }
        });
    }

    /**
     * Mirrors the state onto the checkbox: 1 means checked and any other value unchecked. A null
     * state leaves the checkbox as it is.
     */
    private void initCollectData() {
        if (collectStateInfo != null) {
            if (collectStateInfo.getState() == 1)
                collectText.setChecked(true);
            else
                collectText.setChecked(false);
        }
    }

    /**
     * Asks for the opposite of the current state: 2 when state is 1, otherwise 1. The checkbox is
     * not changed here; it is updated by the CollectEvent handler through initCollectData. With no
     * state yet, the user is told and the state is fetched again.
     */
    private void doCollect() {
        if (collectStateInfo != null) {
            if (collectStateInfo.getState() == 1) {
                new ModelGetHelper(this).doChangeCollect(loginUser.tk, 5, outdoorsActiveInfo.getId(), 2);
            } else {
                new ModelGetHelper(this).doChangeCollect(loginUser.tk, 5, outdoorsActiveInfo.getId(), 1);
            }
        } else {
            AppUtils.showMsg(this, "获取收藏信息异常");
            getCollectInfo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from delivering share and collect events to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

    protected void initView() {
        titleText = (TextView) findViewById(R.id.outdoors_info_title_tv);
        imageView = (ImageView) findViewById(R.id.outdoors_info_bg_iv);
        shareIv = (ImageView) findViewById(R.id.outdoors_info_share_iv);
        collectText = (CheckedTextView) findViewById(R.id.outdoors_info_collect_iv);
        mPullFrame = (PullMoreRecyclerViewFrame) findViewById(R.id.pull_frame);
        liveRecyclerView = mPullFrame.getLoadMoreRecyclerView();
        // This padding together with the 3.5dp SpacesItemDecoration set in initData spaces the
        // grid cells.
        int margin = AppUtils.dpToPx(3.5f);
        liveRecyclerView.setPadding(margin, margin, margin, margin);
    }

    private void initListener() {
        imageView.setOnClickListener(this);
        titleText.setOnClickListener(this);
        findViewById(R.id.outdoors_info_back_iv).setOnClickListener(this);
        shareIv.setOnClickListener(this);
        collectText.setOnClickListener(this);
    }

    private void initData() {
        // Pull-to-refresh clears the user cache so every creator is fetched again, resets maxPage,
        // and re-enables load-more, which doneNoData may have turned off, before reloading page 1
        // without cache.
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                userHashMap.clear();
                maxPage = -1;
                liveRecyclerView.setDoMoreEnable(true);
                getLiveList(1, CachePolicy.POLICY_NOCACHE);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling starts a refresh only when the RecyclerView is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, liveRecyclerView, header);
            }
        });
        liveRecyclerView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Requests the page after the last successful one; page itself changes only when
                // that response succeeds.
                getLiveList(page + 1, CachePolicy.POLICY_NOCACHE);
            }
        });

        View header = findViewById(R.id.outdoors_active_live_view);
        // The header keeps a 375:211 shape at any screen width; a 1080px-wide screen gives 1080 /
        // 375 * 211 = 607.68, truncated to 607px.
        header.getLayoutParams().height = (int) ((double) AppUtils.getScreenWidth() / 375 * 211);

        titleText.setText(outdoorsActiveInfo.getTitle());
        ImageCacheUtil.bindImage(this, imageView, outdoorsActiveInfo.getCover_url(), "media");

        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        liveRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        liveRecyclerView.setItemAnimator(new DefaultItemAnimator());
        liveRecyclerView.addItemDecoration(new SpacesItemDecoration(AppUtils.dpToPx(3.5f)));
        // The adapter starts with only the placeholder, so index 0 exists before the first
        // response arrives.
        List<OutdoorsActiveLiveInfo> outdoorsActiveLiveInfos = new ArrayList<>();
        outdoorsActiveLiveInfos.add(new OutdoorsActiveLiveInfo());
        activeLiveAdapter = new ActiveLiveAdapter(OutdoorsActiveLiveActivity.this, outdoorsActiveLiveInfos);
        // The Handler is created on the main thread during onCreate, so it is bound to the main
        // looper.
        modelGetHelper = new ModelGetHelper(this, new Handler());
        userHashMap = new HashMap<>();
        // Hands the adapter this activity's map, replacing the empty one built in the adapter's
        // constructor.
        activeLiveAdapter.setUserHashMap(userHashMap);
        activeLiveAdapter.setOnItemLongClickLitener(new SimpleRecyclerViewBaseAdapter.OnItemLongClickLitener() {
            @Override
            public void onItemLongClick(View view, int position) {

                // Position 0 is the placeholder and is ignored. Deletion is offered only when the
                // record's creator_id equals the logged-in user's id as a string; the positive
                // button sends the delete request.
                if (position > 0) {
                    final OutdoorsActiveLiveInfo outdoorsActiveLiveInfo = activeLiveAdapter.list.get(position);
                    if (TextUtils.equals(outdoorsActiveLiveInfo.getCreator_id(),loginUser.ui+""))
                    DialogImpl.getInstance().showDialog(OutdoorsActiveLiveActivity.this, "提示", "确定删除", "确定", "取消", new DialogCallBack() {
                        @Override
                        public void onClick(int what) {
                            switch (what) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    deleteLivePicture(outdoorsActiveLiveInfo.getId());
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    });
                }

            }
        });
        liveRecyclerView.setAdapter(activeLiveAdapter);
    }

    private void refreshData() {
    }


    /**
     * 获得用户信息
     */
    private UsersGetListener usersGetListener = new UsersGetListener() {
        @Override
        public void onGetUsers(List<User> users) {
            for (User user : users) {
                userHashMap.put(user.ui + "", user);
            }
            activeLiveAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.outdoors_info_bg_iv:
                Intent intent1 = new Intent(this, ImageActivity.class);
                intent1.putExtra("url", outdoorsActiveInfo.getCover_url());
                startActivity(intent1);
                overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
                break;
            case R.id.outdoors_info_title_tv:
                // The fragment is built once, with the activity object held at the first tap.
                // While it is already added, the tap returns, since adding the same fragment twice
                // throws; the back-stack entry lets back remove it.
                if (outdoorsContentFragement == null) {
                    outdoorsContentFragement = new OutdoorsContentFragement();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("outdoorsInfo", outdoorsActiveInfo);
                    outdoorsContentFragement.setArguments(bundle);
                } else {
                    if (outdoorsContentFragement.isAdded()) {
                        return;
                    }
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
                ft.add(R.id.tab_content, outdoorsContentFragement);
                ft.addToBackStack(outdoorsContentFragement.getClass().toString());
                // commitAllowingStateLoss does not throw when the activity's state has already
                // been saved, at the cost of losing this transaction if the state is restored.
                ft.commitAllowingStateLoss();
                break;
            case R.id.outdoors_info_back_iv:
                onBackPressed();
                break;
            case R.id.outdoors_info_share_iv:
                PopupShareWindows popupShareWindows = new PopupShareWindows(this, getWindow().getDecorView());
                TreeMap<String, Object> param = new TreeMap<>();
                param.put("activity_id", outdoorsActiveInfo.getId());
                popupShareWindows.initData(outdoorsActiveInfo.getTitle(), outdoorsActiveInfo.getSub_title(),
                        HttpHelper.createGetUrl("/sharing/web-share-activityLive/index.html", param),
                        outdoorsActiveInfo.getCover_url());
                // A new 32-character id for each share, so result events from an earlier share no
                // longer match transaction.
                transaction = UUID.randomUUID().toString().replaceAll("-", "");
                popupShareWindows.setTransaction(transaction);
                break;
            case R.id.outdoors_info_collect_iv:
                doCollect();
                break;
            default:
                break;
        }
    }


    /**
     * Sends the record id with is_del 1. On success it removes the first adapter item with that
     * id, searching from index 1 so the placeholder is never removed.
     */
    private void deleteLivePicture(final String id) {
        new HttpHelper(this).post(Request.getRequset("/outing/live/record_update"), "删除中...", new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                dismissProgressDialog();
                if (status == Constants.STATUS_SUCCESS) {
                    for (int i = 1; i < activeLiveAdapter.list.size(); i++) {
                        OutdoorsActiveLiveInfo outdoorsActiveLiveInfo = activeLiveAdapter.getChildItemViewData(i);
                        if (TextUtils.equals(outdoorsActiveLiveInfo.getId(), id)) {
                            activeLiveAdapter.list.remove(i);
                            activeLiveAdapter.notifyItemRemoved(i);
                            // After a removal later items move up by one, so the whole range is
                            // rebound to refresh position-dependent bindings.
                            activeLiveAdapter.notifyItemRangeChanged(0, activeLiveAdapter.list.size());
                            break;
                        }
                    }
                    AppUtils.showMsgCenter(OutdoorsActiveLiveActivity.this, "照片删除成功");

                } else {
                    AppUtils.showMsgCenter(OutdoorsActiveLiveActivity.this, response.getMsg());
                }
            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {

                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                params.put("record_id", id);
                params.put("is_del", 1);
                return params;
            }
        });
    }


    /**
     * Ignores Weibo results that belong to a share started by another screen or an earlier popup.
     */
    public void onEventMainThread(AppBusEvent.WeiboEvent weiboEvent) {
        if (TextUtils.equals(weiboEvent.baseResp.transaction, transaction)) {
            onResponse(weiboEvent.baseResp);
        }
    }

    /**
     * Codes other than OK, cancel and fail show no message.
     */
    public void onResponse(BaseResponse baseResp) {
        switch (baseResp.errCode) {
            case WBConstants.ErrorCode.ERR_OK://分享成功
                AppUtils.showMsg(this, "分享成功");
                break;
            case WBConstants.ErrorCode.ERR_CANCEL://分享取消
                AppUtils.showMsg(this, "分享取消");
                break;
            case WBConstants.ErrorCode.ERR_FAIL://分享失败
                AppUtils.showMsg(this, "分享失败" + "Error Message: " + baseResp.errMsg);
                break;
        }
    }

    /**
     * Only events with type 2 and the current transaction are handled; any status other than OK,
     * user cancel and auth denied is reported as a failure.
     */
    public void onEventMainThread(AppBusEvent.WeixinEvent event) {
        if (event.type != 2)
            return;
        if (!TextUtils.equals(event.transaction, transaction))
            return;
        String result = "";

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
            default:
                result = "分享失败";
                break;
        }
        AppUtils.showMsg(this, result);
    }

    public void onEventMainThread(AppBusEvent.CollectEvent collectEvent) {
        // Only events with type 5 and this activity's id apply. Without a known state, the state
        // is fetched again; otherwise the event's change type becomes the new state and the
        // checkbox is updated.
        if (5 == collectEvent.getCollectInfo().getType() && TextUtils.equals(collectEvent.getCollectInfo().getId(), outdoorsActiveInfo.getId())) {
            if (collectStateInfo == null) {
                getCollectInfo();
            } else {
                collectStateInfo.setState(collectEvent.getChangType());
                initCollectData();
            }
        }
    }

    /**
     * After the album returns, this holds the selected local paths; doSuccess replaces the entry
     * at the uploaded position with its remote url.
     */
    private List<String> uploadPics = new ArrayList<>();
    /**
     * Count of finished uploads, compared with UploadpicLength; onActivityResult sets them to 0
     * and 1 before each upload.
     */
    int uploadhavepiclenth;
    int UploadpicLength;

    /**
     * Read by the Qiniu cancellation signal whenever it is polled; it is cleared at the start of
     * each upload and set on a null token or a failed upload.
     */
    boolean isCancelled;

    /**
     * Gets an upload token for the file, uploads it with Qiniu unless the token step says not to,
     * and on success publishes the url as a live record. position is the index in uploadPics that
     * receives the url.
     */
    private void upLoadAlbumPic(final File uploadFile, final int position) {
        isCancelled = false;
        new UploadTokenGetHelper(this).getUploadToken(uploadFile, loginUser.tk, new UploadTokenGetListener() {
            @Override
            public void onGetToken(String upToken, String key, final String url, int res) {
                // A null token sets isCancelled, so the cancellation signal of an upload started
                // with it reports that upload as cancelled.
                if (upToken == null)
                    isCancelled = true;
                // When res is 1 the Qiniu upload is skipped and the url from the token step is
                // published directly.
                if (res == 1) {
                    doSuccess(url);
                } else {
                    UploadManager uploadManager = new UploadManager();
                    uploadManager.put(uploadFile, key, upToken, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            int code = info.statusCode;
                            AppUtils.log("sd" + code + info.error);
                            // Only HTTP 200 counts as success; any other status ends the flow with
                            // a message and closes the progress dialog that onActivityResult
                            // opened.
                            if (code == 200) {
                                doSuccess(url);
                            } else {
                                AppUtils.showMsgCenter(OutdoorsActiveLiveActivity.this, "上传照片失败");
                                dismissProgressDialog();
                                isCancelled = true;
                            }
                        }
                    }, new UploadOptions(null, null, false, null, new UpCancellationSignal() {
                        @Override
                        public boolean isCancelled() {
                            return OutdoorsActiveLiveActivity.this.isCancelled;
                        }
                    }));
                }
            }

            // Publishes the uploaded image and counts it toward UploadpicLength.
            private void doSuccess(String url) {
                uploadPics.set(position, url);
                addpiclist(uploadFile, url);
                plusLenghth();
            }
        });
    }

    /**
     * synchronized so two completion callbacks cannot lose an increment of the shared counter.
     */
    private synchronized void plusLenghth() {
        uploadhavepiclenth++;
        if (uploadhavepiclenth == UploadpicLength) {

        }
    }

    private synchronized void addpiclist(File uploadFile, final String url) {
        // 读取图片尺寸后发布直播图片记录
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the header is read and no pixels are allocated, yet
        // outWidth and outHeight are set; they are stored so the grid can size the cell from the
        // clamped width/height ratio.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uploadFile.getAbsolutePath(), options);
        OutdoorsActivityLiveImageInfo outdoorsActivityLiveImageInfo = new OutdoorsActivityLiveImageInfo();
        outdoorsActivityLiveImageInfo.setHeight(options.outHeight);
        outdoorsActivityLiveImageInfo.setWidth(options.outWidth);
        outdoorsActivityLiveImageInfo.setUrl(url);

        final OutdoorsActivityLiveImagesData outdoorsActivityLiveImagesData = new OutdoorsActivityLiveImagesData();
        ArrayList<OutdoorsActivityLiveImageInfo> outdoorsActivityLiveImageInfos = new ArrayList<>();
        outdoorsActivityLiveImageInfos.add(outdoorsActivityLiveImageInfo);
        outdoorsActivityLiveImagesData.setImages(outdoorsActivityLiveImageInfos);
        new HttpHelper(this).post(Request.getRequset("/outing/live/record_update"), new AbstractHttpListener() {
            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                // Posted as type 3 with content in the same JSON shape that getLiveList decodes
                // for type 3 records, under the same title key, so the record reads back like any
                // other image record.
                params.put("type", 3);
                params.put("title", "xing_activity_" + outdoorsActiveInfo.getId());
                params.put("content", new Gson().toJson(outdoorsActivityLiveImagesData));
                return params;
            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {

                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                dismissProgressDialog();
                if (status == Constants.STATUS_SUCCESS) {
                    AppUtils.showMsgCenter(OutdoorsActiveLiveActivity.this, "照片上传成功");
                    if (activeLiveAdapter != null) {
                        // The new record is built locally from the server's record_id instead of
                        // reloading the list.
                        final String record_id = response.modelFrom(String.class, "record_id");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                OutdoorsActiveLiveInfo outdoorsActiveLiveInfo = new OutdoorsActiveLiveInfo();
                                outdoorsActiveLiveInfo.setId(record_id);
                                outdoorsActiveLiveInfo.setType(3);
                                outdoorsActiveLiveInfo.setInfo(outdoorsActivityLiveImagesData);
                                // Stored in seconds, while the adapter passes time_point straight
                                // to new Date.
                                outdoorsActiveLiveInfo.setTime_point(System.currentTimeMillis() / 1000);
                                outdoorsActiveLiveInfo.setCreator_id(loginUser.ui + "");
                                // Refreshes the cached login user only when an entry for it
                                // already exists.
                                if (userHashMap.containsKey(loginUser.ui + "")) {
                                    userHashMap.put(loginUser.ui + "", loginUser.clone());
                                }
                                // Both branches put the record at index 1: with only the
                                // placeholder present, add appends at index 1. That is why
                                // notifyItemInserted(1) fits both.
                                if (activeLiveAdapter.list.size() > 1)
                                    activeLiveAdapter.list.add(1, outdoorsActiveLiveInfo);
                                else
                                    activeLiveAdapter.list.add(outdoorsActiveLiveInfo);
                                activeLiveAdapter.notifyItemInserted(1);
                            }
                        });
                    }
                } else {
                    AppUtils.showMsgCenter(OutdoorsActiveLiveActivity.this, response.getMsg());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the switch uses the request code; a crop error is matched by its result
        // code instead, so it reaches the RESULT_ERROR case even though the request was
        // REQUEST_CROP.
        if (resultCode == RESULT_OK || (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR)) {
            switch (resultCode == RESULT_OK ? requestCode : resultCode) {
                case Constants.CODE_ALBUM:// 调用相册
                    uploadPics = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    UCrop.Options options = new UCrop.Options();
                    options.setShowCropGrid(false);
                    // Crops the first selected photo to a 15:16 aspect, at most 512x512, with the
                    // grid hidden, into a new timestamp-named png in the image directory; the
                    // result arrives back here as REQUEST_CROP.
                    UCrop.of(Uri.fromFile(new File(uploadPics.get(0))), Uri.fromFile(new File(FileUtil.getImageDir(), System.currentTimeMillis() + ".png")))
                            .withAspectRatio(15, 16)
                            .withMaxResultSize(512, 512)
                            .withOptions(options)
                            .start(this);
                    break;
                case UCrop.REQUEST_CROP:// 裁剪完成
                    final Uri resultUri = UCrop.getOutput(data);
                    showProgressDialog("照片上传中...");
                    String imageurl = resultUri.getPath();
                    // Exactly one image is uploaded per pick, so the counters are reset to 0 of 1.
                    UploadpicLength = 1;
                    uploadhavepiclenth = 0;
                    upLoadAlbumPic(new File(imageurl), 0);

                    break;
                case UCrop.RESULT_ERROR:// 裁剪出错，上传原图
                    // If cropping fails, the first selected original is uploaded instead;
                    // uploadPics must still hold the album selection from the earlier CODE_ALBUM
                    // result.
                    UCrop.getError(data);
                    AppUtils.showMsgCenter(this, "裁剪错误");
                    showProgressDialog("照片上传中...");
                    UploadpicLength = 1;
                    uploadhavepiclenth = 0;
                    String pathTem = uploadPics.get(0);
                    upLoadAlbumPic(new File(pathTem), 0);
                    break;

            }
        }
    }

    /**
     * Binds feed records to grid cells: the record's type selects the view type, type 0 gets the
     * short picker cell, and every other type shares the image layout with creator info looked up
     * in the shared user map.
     */
    static class ActiveLiveAdapter extends SimpleRecyclerViewBaseAdapter<OutdoorsActiveLiveInfo, RecyclerView.ViewHolder> {

        public static final int VIEW_PUSH = 0;
        public static final int VIEW_TEXT = 1;
        public static final int VIEW_IMAGE = 2;
        public static final int VIEW_IMAGES = 3;
        public static final int VIEW_VIDEO = 4;
        private HashMap<String, User> userHashMap;

        /**
         * Starts with its own empty map so lookups work before setUserHashMap is called.
         */
        public ActiveLiveAdapter(Activity mActivity, List list) {
            super(mActivity, list);
            userHashMap = new HashMap<>();
        }

        public void setUserHashMap(HashMap<String, User> userHashMap) {
            this.userHashMap = userHashMap;
        }

        /**
         * Merges into whichever map is current; after setUserHashMap that is the activity's map.
         */
        public void addUserHashMap(HashMap<String, User> userHashMap) {
            this.userHashMap.putAll(userHashMap);
        }

        @Override
        protected void onBindChildViewHolder(RecyclerView.ViewHolder holder, int position) {
            final OutdoorsActiveLiveInfo outdoorsActiveLiveInfo = list.get(position);
            switch (outdoorsActiveLiveInfo.getType()) {
                case 3:
                    ImageItemViewHolder imageItemViewHolder = (ImageItemViewHolder) holder;
                    User user = userHashMap.get(outdoorsActiveLiveInfo.getCreator_id());

                    imageItemViewHolder.timeText.setText(TimeUtil.getShowFeedTime(new Date(outdoorsActiveLiveInfo.getTime_point() )));

                    int role = UserUtil.getUserRole(user);
                    new UserViewHelper((CircularImage) imageItemViewHolder.userImage, imageItemViewHolder.headImageIco, imageItemViewHolder.userNameText).initData(mActivity, role, user != null ? user.un : "", user != null ? user.iu : null);
                    if (outdoorsActiveLiveInfo.getInfo() != null) {
                        List<OutdoorsActivityLiveImageInfo> infos = ((OutdoorsActivityLiveImagesData)outdoorsActiveLiveInfo.getInfo()).getImages();
                        if (infos != null&&infos.size() > 0) {
                            OutdoorsActivityLiveImageInfo outdoorsActivityLiveImageInfo = infos.get(0);
                            // The ratio is clamped so one very wide or very tall photo can't skew
                            // the column: 1000x400 gives 2.5, which becomes 1.7692307; 300x1000
                            // gives 0.3, which becomes 0.45.
                            float imageScale = ((float) outdoorsActivityLiveImageInfo.getWidth() * 1f / (float) outdoorsActivityLiveImageInfo.getHeight());
                            if (imageScale > 1.769) {
                                imageScale = 1.7692307f;
                            } else if (imageScale < 0.46) {
                                imageScale = 0.45f;
                            }
                            // setScaleValue is called only when the ratio differs from the one
                            // already set on a recycled view.
                            if (imageItemViewHolder.activeLiveImage.getScaleValue() != imageScale)
                                imageItemViewHolder.activeLiveImage.setScaleValue(imageScale);
                            ImageCacheUtil.bindImage(mActivity, imageItemViewHolder.activeLiveImage, outdoorsActivityLiveImageInfo.getUrl(), "media", R.drawable.lordara_item_bg);
                        } else
                            imageItemViewHolder.activeLiveImage.setImageResource(R.drawable.lordara_item_bg);
                    } else imageItemViewHolder.activeLiveImage.setImageResource(R.drawable.lordara_item_bg);
                    imageItemViewHolder.userImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mActivity, UserInfoActivity.class);
                            // creator_id is parsed as an int for the user screen; a non-numeric id
                            // makes Integer.valueOf throw.
                            intent.putExtra("ui", Integer.valueOf(outdoorsActiveLiveInfo.getCreator_id()));
                            mActivity.startActivity(intent);
                        }
                    });
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (outdoorsActiveLiveInfo.getInfo() != null) {
                                List<OutdoorsActivityLiveImageInfo> infos = ((OutdoorsActivityLiveImagesData) outdoorsActiveLiveInfo.getInfo()).getImages();
                                if (infos != null&&infos.size() > 0) {
                                    OutdoorsActivityLiveImageInfo outdoorsActivityLiveImageInfo = infos.get(0);
                                    Intent intent = new Intent(mActivity, ImageActivity.class);
                                    intent.putExtra("url", outdoorsActivityLiveImageInfo.getUrl());
                                    mActivity.startActivity(intent);
                                    mActivity.overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
                                }
                            }
                        }
                    });
                    break;
                case 1:
                case 5:
                case 2:
                    // Types 1, 5 and 2 use the image layout with the fixed background image,
                    // showing only the creator and time.
                    ImageItemViewHolder imageItemViewHolder2 = (ImageItemViewHolder) holder;
                    imageItemViewHolder2.activeLiveImage.setImageResource(R.drawable.lordara_item_bg);
                    User user2 = userHashMap.get(outdoorsActiveLiveInfo.getCreator_id());
                    imageItemViewHolder2.timeText.setText(TimeUtil.getShowFeedTime(new Date(outdoorsActiveLiveInfo.getTime_point())));
                    int role2 = UserUtil.getUserRole(user2);
                    new UserViewHelper((CircularImage) imageItemViewHolder2.userImage, imageItemViewHolder2.headImageIco, imageItemViewHolder2.userNameText).initData(mActivity, role2, user2 != null ? user2.un : "", user2 != null ? user2.iu : null);
                    imageItemViewHolder2.userImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mActivity, UserInfoActivity.class);
                            intent.putExtra("ui", Integer.valueOf(outdoorsActiveLiveInfo.getCreator_id()));
                            mActivity.startActivity(intent);
                        }
                    });
                    break;
                case 0:
                    // The picker allows the camera and one photo; its result goes to the
                    // activity's onActivityResult under CODE_ALBUM, which starts cropping.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PhotoPickerIntent intent = new PhotoPickerIntent(mActivity);
                            intent.setShowCamera(true);
                            intent.setPhotoCount(1);
                            mActivity.startActivityForResult(intent, Constants.CODE_ALBUM);
                        }
                    });
                    break;
            }
        }

        @Override
        public int getChildItemViewType(int position) {
            int viewType = VIEW_TEXT;
            final OutdoorsActiveLiveInfo outdoorsActiveLiveInfo = getChildItemViewData(position);
            switch (outdoorsActiveLiveInfo.getType()) {
                case 0:
                    viewType = VIEW_PUSH;
                    break;
                case 1:
                    viewType = VIEW_TEXT;
                    break;
                case 3:
                    viewType = VIEW_IMAGES;
                    break;
                case 2:
                    viewType = VIEW_IMAGE;
                    break;
                case 5:
                    viewType = VIEW_VIDEO;
                    break;
            }
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case VIEW_PUSH:
                    viewHolder = new PushItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_active_live_push_layout, null));
                    break;
                case VIEW_IMAGE:
                    viewHolder = new ImageItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_active_live_image_layout, null));
                    break;
                case VIEW_IMAGES:
                    viewHolder = new ImageItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_active_live_image_layout, null));
                    break;
                case VIEW_TEXT:
                    viewHolder = new ImageItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_active_live_image_layout, null));
                    break;
                case VIEW_VIDEO:
                    viewHolder = new ImageItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_active_live_image_layout, null));
                    break;
            }
            return viewHolder;
        }


        public static class ImageItemViewHolder extends RecyclerView.ViewHolder {
            public ScaleImageView activeLiveImage;
            public ImageView userImage;
            public ImageView headImageIco;
            public TextView userNameText;
            public TextView timeText;

            public ImageItemViewHolder(View itemView) {
                super(itemView);
                activeLiveImage = (ScaleImageView) itemView.findViewById(R.id.item_live_image_iv);
                userImage = (ImageView) itemView.findViewById(R.id.head_image);
                headImageIco = (ImageView) itemView.findViewById(R.id.head_image_small_iv);
                userNameText = (TextView) itemView.findViewById(R.id.item_live_name_text);
                timeText = (TextView) itemView.findViewById(R.id.item_live_time_text);
            }
        }

        public static class PushItemViewHolder extends RecyclerView.ViewHolder {
            public PushItemViewHolder(View itemView) {
                super(itemView);
                // The content height follows a 368:277 shape within one of two columns; if the
                // screen is 1080px and dpToPx(7) returns 21, then (1080 - 42) / 2 / 368 * 277 =
                // 390.66, truncated to 390px.
                itemView.findViewById(R.id.item_content_view).getLayoutParams().height = (int) ((AppUtils.getScreenWidth() - AppUtils.dpToPx(7) * 2) / 2.0 / 368.0 * 277.0);
            }
        }
    }


}
