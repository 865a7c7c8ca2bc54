/*
 * Shows one video full screen. With type 0 it is a knot application video; with any other type it
 * is an outdoor live video. Its JSON arrives in the launching intent. onCreate parses that JSON
 * and builds titleStr, the key used by every like, collect and comment request. initView then
 * wires the bottom bar, and initData sends three requests and adds the video fragment. A like
 * click changes likeBean locally before its request is sent, and the isLiking and overLike flags
 * keep like requests going one at a time. Collect changes and share results arrive as EventBus
 * events matched against titleStr or the share transaction, so registration in onCreate must stay
 * paired with unregistration in onDestroy.
 */
package com.lordara.lordara.ui.knot;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.CollectStateInfo;
import com.lordara.lordara.bean.CommentNumBean;
import com.lordara.lordara.bean.KnotApplyVideoInfo;
import com.lordara.lordara.bean.LikeBean;
import com.lordara.lordara.bean.LikeNumBean;
import com.lordara.lordara.bean.LikeUserBean;
import com.lordara.lordara.bean.OutdoorsActiveLiveInfo;
import com.lordara.lordara.bean.OutdoorsActivityLiveVideoData;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.CheckCollectListener;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.ui.youji.YoujiListActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StatusBarUtil;
import com.lordara.lordara.view.windows.PopupShareWindows;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.mm.sdk.modelbase.BaseResp;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class KnotApplyInfoActivity extends BaseActionBarActivity {
    private Activity mActivity;
    /**
     * Key of the shown video: "knot-applyvideo_<knotId>_<id>" for type 0, otherwise
     * "knot-livevideo_<knotId>_<id>". For example, knotId 5 with video id 9 gives
     * "knot-applyvideo_5_9". It is sent as title or titles in the like and comment requests, used
     * as the collect id, and compared with CollectEvent ids.
     */
    private String titleStr;
    protected ImageButton rightButton;
    private KnotApplyInfoVideoFragment knotApplyInfoVideoFragment;
    private KnotApplyInfoCommentFragment knotApplyInfoCommentFragment;
    private PopupWindow moreMenuPopWindow;
    private RelativeLayout titleView;
    private View menuView;
    private FrameLayout conentFrameLayout;
    private String knotId, knotInfoTitle;

    /**
     * Only one of these two is set, chosen by type in onCreate. The rest of the class tells the
     * two cases apart by which one is non-null.
     */
    private KnotApplyVideoInfo knotApplyVideoInfo;
    private OutdoorsActiveLiveInfo outdoorsActiveLiveInfo;
    /**
     * Id of the last share popup. Share result events whose transaction differs are ignored.
     */
    private String transaction;
    private CollectStateInfo collectStateInfo;
    /**
     * type comes from the intent and defaults to 0. commentNum keeps the last comment count passed
     * to initCommentData.
     */
    private int type, commentNum;


    /**
     * Extra status bar height returned by StatusBarUtil; the title bar is grown by this amount.
     */
    private int titleHeight;


    /**
     * Local like state. It stays null until the like list arrives, unless a click comes first;
     * then addLikeUser or delLikeUser creates an empty one.
     */
    private LikeBean likeBean;

    private CheckedTextView collectText, goodText, commentText;
    /**
     * 7 for knot application videos and 8 for live videos. It is sent with titleStr in collect
     * calls and must equal the type of an incoming CollectEvent.
     */
    private int collectType;

    @Override
    protected View getLoadingTargetView() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Full-screen flags are set before the layout is inflated.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        type = this.getIntent().getIntExtra("type", 0);
        knotId = this.getIntent().getStringExtra("knotId");
        knotInfoTitle = this.getIntent().getStringExtra("knotInfoTitle");
        String jsonStr = this.getIntent().getStringExtra("jsonStr");
        if (type == 0) {
            knotApplyVideoInfo = new Gson().fromJson(jsonStr, KnotApplyVideoInfo.class);
            titleStr = "knot-applyvideo_" + knotId + "_" + knotApplyVideoInfo.getId();
            collectType = 7;
        } else {
            outdoorsActiveLiveInfo = new Gson().fromJson(jsonStr, OutdoorsActiveLiveInfo.class);
            // The live item's content field is itself JSON. It is parsed into
            // OutdoorsActivityLiveVideoData and stored as info, which the share handler later
            // casts back to read the text and cover image.
            outdoorsActiveLiveInfo.setInfo(new Gson().fromJson(outdoorsActiveLiveInfo.getContent(), OutdoorsActivityLiveVideoData.class));

            titleStr = "knot-livevideo_" + knotId + "_" + outdoorsActiveLiveInfo.getId();
            collectType = 8;
        }

        // The layout must be in place before initView looks up views. The EventBus registration
        // made next is undone in onDestroy.
        this.setContentView(R.layout.knot_apply_info_layout);
        EventBus.getDefault().register(this);
        titleView = (RelativeLayout) this
                .findViewById(R.id.title_layout);
        // initView runs before initData, so the like, collect and comment callbacks find their
        // text views already bound.
        this.initView();
        this.initData();
    }


    /**
     * Asks for the collect state of titleStr under collectType with the POLICY_ON_NET_ERROR cache
     * policy. It stores the answer before redrawing the collect label.
     */
    private void getCollectInfo() {
        new ModelGetHelper(mActivity).getCollectInfo(CachePolicy.POLICY_ON_NET_ERROR, loginUser.tk, collectType, titleStr, new CheckCollectListener() {
            @Override
            public void onCheckCollect(CollectStateInfo collectStateInfo) {
                KnotApplyInfoActivity.this.collectStateInfo = collectStateInfo;
                initCollectData();
            }
        });
    }

    /**
     * Asks for comment counts with a titles list holding only titleStr. It shows max_floor of the
     * first returned entry as the count and uses the network-only policy.
     */
    private void getYoujiCommentNum() {
        new HttpHelper(mActivity).post(Request.getRequset("/outing/comment/num_list"), CachePolicy.POLICY_NET_ONLY, new AbstractHttpListener() {
            List<CommentNumBean> commentNumBeanList;

            @Override
            public void doInBackground(Request request, Response response) {
                // The list is parsed on the background callback. doInUI reads it only under the
                // same success test, and a null list is replaced by an empty one, so size() never
                // sees null.
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    commentNumBeanList = response.listFrom(CommentNumBean.class, "num_list");
                    if (commentNumBeanList == null) {
                        commentNumBeanList = new ArrayList<CommentNumBean>();
                    }
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    // An empty list leaves the comment label as it was.
                    if (commentNumBeanList.size() > 0)
                        initCommentData(commentNumBeanList.get(0).getMax_floor());
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("token", loginUser.tk);
                params.put("platform", "Android");
                ArrayList<String> titles = new ArrayList<String>();
                titles.add(titleStr);
                // The titles go as a JSON array string, e.g. ["knot-applyvideo_5_9"].
                params.put("titles", new Gson().toJson(titles));
                return params;
            }
        });
    }

    /**
     * State 1 means collected: the view is checked and gets the collected label. Any other state
     * unchecks it. While collectStateInfo is null nothing is changed.
     */
    private void initCollectData() {
        if (collectStateInfo != null) {
            collectText.setChecked(collectStateInfo.getState() == 1);
            if (collectStateInfo.getState() == 1) {
                collectText.setText(" 已收藏");
            } else {
                collectText.setText(" 收藏");
            }
        }
    }

    /**
     * A positive count is shown as a number, so 12 gives " 12". Zero or less shows the plain
     * comment label.
     */
    public void initCommentData(int commentNum) {
        this.commentNum = commentNum;
        if (commentNum > 0) {
            commentText.setText(" " + commentNum);
        } else {
            commentText.setText(" 评论");
        }
    }


    /**
     * Every clickable view here uses the single buttonClickListener, which switches on the view
     * id.
     */
    public void initView() {
        rightButton = (ImageButton) this
                .findViewById(R.id.right_button);
        this.findViewById(R.id.youji_info_back_iv).setOnClickListener(buttonClickListener);
        collectText = (CheckedTextView) findViewById(R.id.collect_button);
        goodText = (CheckedTextView) findViewById(R.id.youji_good_button);
        commentText = (CheckedTextView) findViewById(R.id.youji_comment_button);
        collectText.setOnClickListener(buttonClickListener);
        goodText.setOnClickListener(buttonClickListener);

        menuView = this.findViewById(R.id.youji_info_menu_view);

        conentFrameLayout = (FrameLayout) this.findViewById(R.id.youji_info_content_frame);

        findViewById(R.id.youji_good_view).setOnClickListener(buttonClickListener);
        findViewById(R.id.youji_comment_view).setOnClickListener(buttonClickListener);
        findViewById(R.id.youji_collect_view).setOnClickListener(buttonClickListener);
        findViewById(R.id.youji_info_share_view).setOnClickListener(buttonClickListener);

        // The top-right delete button is shown only for live videos created by the logged-in user.
        // The creator id is compared as a string with "" + ui, so creator "42" matches ui 42.
        if (outdoorsActiveLiveInfo != null &&
                TextUtils.equals(outdoorsActiveLiveInfo.getCreator_id(), "" + loginUser.ui)) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(buttonClickListener);
        }
    }

    @Override
    protected void setSystemBarStyle() {
        // When a positive height comes back, the title bar's height and top padding both grow by
        // it, so its content sits below the status bar.
        titleHeight = StatusBarUtil.setColorTranslucentWhiteStatusBar(mActivity, 0);
        if (titleHeight > 0) {
            titleView.getLayoutParams().height = titleView.getLayoutParams().height
                    + titleHeight;
            titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop()
                    + titleHeight, titleView.getPaddingRight(), titleView.getPaddingBottom());
        }
    }

    /**
     * The three requests run independently, and each redraws its own label when it returns. The
     * video fragment gets titleStr and whichever video object is set before it is added to the
     * content frame.
     */
    private void initData() {
        getLikeUserList();
        getCollectInfo();
        getYoujiCommentNum();

        knotApplyInfoVideoFragment = new KnotApplyInfoVideoFragment();
        knotApplyInfoVideoFragment.setTitleStr(titleStr);

        if (knotApplyVideoInfo != null) {
            knotApplyInfoVideoFragment.setKnotApplyVideoInfo(knotApplyVideoInfo);
        } else if (outdoorsActiveLiveInfo != null) {
            knotApplyInfoVideoFragment.setOutdoorsActiveLiveInfo(outdoorsActiveLiveInfo);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.youji_info_content_frame, knotApplyInfoVideoFragment);
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved.
        ft.commitAllowingStateLoss();
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.youji_info_back_iv:
                    onBackPressed();
                    break;
                case R.id.youji_comment_view:
                    // If the comment fragment is already added, the click does nothing.
                    if (knotApplyInfoCommentFragment != null
                            && knotApplyInfoCommentFragment.isAdded()) {
                    } else {
                        // The comment fragment is created once and reused afterwards; titleStr
                        // goes in its arguments.
                        if (knotApplyInfoCommentFragment == null) {
                            knotApplyInfoCommentFragment = new KnotApplyInfoCommentFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("titleStr", titleStr);
                            knotApplyInfoCommentFragment.setArguments(bundle);
                        }
                        // Adding a fragment on top does not change the video fragment's lifecycle,
                        // so its onStop is called directly here. onBackPressed calls onResume
                        // after the pop.
                        knotApplyInfoVideoFragment.onStop();
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(com.lordara.lordara.R.anim.youji_push_bottom_in, com.lordara.lordara.R.anim.youji_push_bottom_out);
                        ft.add(R.id.youji_info_commnet_frame,
                                knotApplyInfoCommentFragment);
                        // The back stack entry lets popBackStack in onBackPressed remove this
                        // fragment.
                        ft.addToBackStack(knotApplyInfoCommentFragment.getClass().toString());
                        ft.commitAllowingStateLoss();
                        knotApplyInfoCommentFragment.inFragment();
                    }
                    break;
                case R.id.collect_button:
                case R.id.youji_collect_view:
                    doCollect();

                    break;
                case R.id.youji_good_view:
                case R.id.youji_good_button:
                    dolikeClick();
                    break;
                case R.id.right_button:
                    // The creator check is repeated before the delete dialog is shown.
                    if (TextUtils.equals(outdoorsActiveLiveInfo.getCreator_id(), "" + loginUser.ui)) {
                        DialogImpl.getInstance().showDialog(KnotApplyInfoActivity.this, "提示",
                                "确定删除", "确定", "取消",
                                new DialogCallBack() {

                                    @Override
                                    public void onClick(int what) {
                                        switch (what) {
                                            // Only the positive button deletes; any other choice
                                            // just closes the dialog.
                                            case DialogInterface.BUTTON_POSITIVE:
                                                deleteLive(outdoorsActiveLiveInfo.getId());
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                    }
                    break;
                case R.id.youji_info_share_view:
                    // Sharing needs a cover image. An empty pic for a knot video, or an empty
                    // cover image for a live video, stops with a message before any URL is built.
                    if ((knotApplyVideoInfo != null && TextUtils.isEmpty(knotApplyVideoInfo.getPic()))
                            || (outdoorsActiveLiveInfo != null && TextUtils
                            .isEmpty(((OutdoorsActivityLiveVideoData) outdoorsActiveLiveInfo.getInfo()).getVideoInfo().getCoverImage()))) {
                        AppUtils.showMsg(mActivity, "数据异常");
                        return;
                    }
                    // The share link parameters are knot_id, type and video_id. The video id comes
                    // from whichever video object is set.
                    TreeMap<String, Object> param = new TreeMap<String, Object>();
                    param.put("knot_id", knotId);
                    param.put("type", type);
                    if (knotApplyVideoInfo != null) {
                        param.put("video_id", knotApplyVideoInfo.getId());
                    } else if (outdoorsActiveLiveInfo != null) {
                        param.put("video_id", outdoorsActiveLiveInfo.getId());
                    }
                    String shareUrl = HttpHelper.createGetUrl("/sharing/web-knot-apply-video/index.html", param);

                    PopupShareWindows popupShareWindows = new PopupShareWindows(mActivity, mActivity.getWindow().getDecorView());
                    if (knotApplyVideoInfo != null) {
                        // An empty knotInfoTitle is replaced by a fixed fallback before the suffix
                        // is appended.
                        popupShareWindows.initData((TextUtils.isEmpty(knotInfoTitle) ? "绳结" : knotInfoTitle) + "的实战视频", knotApplyVideoInfo.getDesc(), shareUrl, knotApplyVideoInfo.getPic());
                    } else if (outdoorsActiveLiveInfo != null) {
                        OutdoorsActivityLiveVideoData outdoorsActivityLiveVideoData = (OutdoorsActivityLiveVideoData) outdoorsActiveLiveInfo.getInfo();
                        popupShareWindows.initData((TextUtils.isEmpty(knotInfoTitle) ? "绳结" : knotInfoTitle) + "的实战视频", outdoorsActivityLiveVideoData.getText(), shareUrl, outdoorsActivityLiveVideoData.getVideoInfo().getCoverImage());
                    } else {
                        break;
                    }
                    // A random UUID with its dashes removed becomes the transaction. The share
                    // result handlers compare against it, so only results from this popup are
                    // shown.
                    transaction = UUID.randomUUID().toString().replaceAll("-", "");
                    popupShareWindows.setTransaction(transaction);
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // While the comment fragment is added, back first calls its exitFragment. After 200 ms the
        // back stack is popped and the video fragment resumed. Otherwise the activity finishes.
        if (knotApplyInfoCommentFragment != null
                && knotApplyInfoCommentFragment.isAdded()) {
            knotApplyInfoCommentFragment.exitFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().popBackStack();
                    knotApplyInfoVideoFragment.onResume();
                }
            }, 200);

        } else {
            this.finish();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // This reads the resources' current configuration, not newConfig. Landscape hides the
        // title and menu and sets the top margin to 0. Portrait makes both visible with a 140 dp
        // top margin.
        if (KnotApplyInfoActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showFullView();
        } else if (KnotApplyInfoActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            hideFullView();
        }

        super.onConfigurationChanged(newConfig);
    }


    /**
     * Called in landscape: the title and bottom menu are hidden and the content frame's top margin
     * is cleared, so the video fills the screen.
     */
    public void showFullView() {
        titleView.setVisibility(View.GONE);
        menuView.setVisibility(View.GONE);
        ((RelativeLayout.LayoutParams) conentFrameLayout.getLayoutParams()).topMargin = 0;
    }

    /**
     * Called in portrait: the title and menu come back and the content frame sits 140 dp from the
     * top.
     */
    public void hideFullView() {
        titleView.setVisibility(View.VISIBLE);
        menuView.setVisibility(View.VISIBLE);
        ((RelativeLayout.LayoutParams) conentFrameLayout.getLayoutParams()).topMargin = AppUtils.dpToPx(140);
    }

    private void refreshData() {

    }

    /**
     * Fetches the like list for titleStr with direction 1 and stores it in likeBean. Success here
     * means exactly STATUS_SUCCESS, whereas the comment count request accepts any status at or
     * above it.
     */
    private void getLikeUserList() {

        new HttpHelper(mActivity).post(Request.getRequset("/outing/like_sys/like_list"), new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    likeBean = response.model(LikeBean.class);
                    refreshLikeData();
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("token", loginUser.tk);
                params.put("title", titleStr);
                params.put("platform", "Android");
                params.put("direction", 1);
                return params;
            }
        });
    }

    /**
     * The checked state follows is_like. A positive count then replaces the label with the number,
     * so is_like 1 with count 3 shows a checked " 3".
     */
    private void refreshLikeData() {
        if (likeBean != null) {
            if (likeBean.getIs_like() == 0) {
                goodText.setChecked(false);
                goodText.setText(" 赞");
            } else {
                goodText.setChecked(true);
                goodText.setText(" 已赞");
            }
            if (likeBean.getLike_count() > 0) {
                goodText.setText(" " + likeBean.getLike_count());
            }
        }
    }


    // isLiking: a like request is running; overLike: another click came in while it ran
    boolean isLiking, overLike;


    /**
     * Picks the follow-up task by comparing the button's checked state with isLiked. The task is
     * null when they agree; then nothing is sent and both flags are cleared. Otherwise both flags
     * are reset before sending, so the follow-up counts as the running request.
     */
    private void overLike(boolean isLiked) {
        String task = null;
        if (goodText.isChecked() && !isLiked) {
            task = "/like/add";
        } else if (!goodText.isChecked() && isLiked) {
            task = "/like/del";
        }
        if (task == null) {
            isLiking = false;
            overLike = false;
            return;
        }
        isLiking = true;
        overLike = false;
        doLikeHttp(task);
    }

    /**
     * The task is chosen from likeBean, so a click before the like list arrives counts as a like.
     * The local change is drawn at once. If no like request is running, this one is sent;
     * otherwise overLike is set and the running request's callback sends the follow-up.
     */
    private void dolikeClick() {
        String task;
        if (likeBean == null || likeBean.getIs_like() == 0) {
            addLikeUser();
            task = "/outing/like_sys/like";
            // The animation plays only when liking, not when cancelling.
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.active_collec_anim);
            goodText.startAnimation(animation);
        } else {
            delLikeUser();
            task = "/outing/like_sys/cancel";
        }
        refreshLikeData();
        if (!isLiking) {
            doLikeHttp(task);
            isLiking = true;
            overLike = false;
        } else {
            if (task != null) {
                overLike = true;
            }
        }
    }

    private void doLikeHttp(String task) {
        new HttpHelper(mActivity).post(Request.getRequset(task), new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                // The button is re-enabled whatever the outcome. On success, a LikeNumEvent
                // carrying the local like state is posted so other screens can show the same
                // count, and a click that arrived while this request ran is handled by sending a
                // follow-up request; otherwise the busy flag is cleared. On failure the flag is
                // cleared, the local change is undone (a failed cancel puts the user back, any
                // other failed task removes them) and the label is redrawn from likeBean.
                int status = response.getSuccess();
                goodText.setEnabled(true);
                if (status == Constants.STATUS_SUCCESS) {
                    AppBusEvent.LikeNumEvent likeNumEvent = new AppBusEvent.LikeNumEvent();
                    LikeNumBean likeNumBean = new LikeNumBean();
                    likeNumBean.setTitle(titleStr);
                    likeNumBean.setIs_like(likeBean.getIs_like());
                    likeNumBean.setLike_count(likeBean.getLike_count());
                    likeNumEvent.setLikeNumBean(likeNumBean);
                    EventBus.getDefault().post(likeNumEvent);
                    if (overLike) {
                        // The argument is whether the finished request was a like. If it was
                        // /outing/like_sys/like and the button has since been unchecked, overLike
                        // sends /like/del.
                        overLike(request.requestId.equals("/outing/like_sys/like") || request.requestId.equals("/like/add"));
                    } else {
                        isLiking = false;
                    }
                } else {
                    isLiking = false;
                    if (request.requestId.equals("/outing/like_sys/cancel") || request.requestId.equals("/like/del")) {
                        addLikeUser();
                    } else {
                        delLikeUser();
                    }
                    refreshLikeData();
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("token", loginUser.tk);
                params.put("title", titleStr);
                params.put("platform", "Android");
                return params;
            }
        });

    }

    /**
     * The current user is put at the head of the list, is_like is set to 1 and the count rises by
     * one. This is skipped when the list already contains an equal entry. like_time is in seconds
     * with a fraction, for example 1500 ms gives 1.5.
     */
    private void addLikeUser() {
        LikeUserBean likeUser = new LikeUserBean();
        likeUser.setLike_time(System.currentTimeMillis() / 1000.0);
        likeUser.setLike_uid("" + loginUser.ui);

        if (likeBean == null) {
            likeBean = new LikeBean();
        }
        if (!likeBean.getLike_list().contains(likeUser)) {
            likeBean.setIs_like(1);
            likeBean.setLike_count(likeBean.getLike_count() + 1);
            likeBean.getLike_list().add(0, likeUser);
        }
    }

    /**
     * Only the first entry whose uid equals the user's is removed. is_like then becomes 0 and the
     * count drops by one, staying at 0 if it was 0. If the user is not in the list, nothing
     * changes, including is_like.
     */
    private void delLikeUser() {
        if (likeBean == null) {
            likeBean = new LikeBean();
        }
        String id = "" + loginUser.ui;
        for (int index = 0; index < likeBean.getLike_list().size(); index++) {
            LikeUserBean lUser = likeBean.getLike_list().get(index);
            if (TextUtils.equals(lUser.getLike_uid(), id)) {
                likeBean.getLike_list().remove(index);
                likeBean.setIs_like(0);
                likeBean.setLike_count(likeBean.getLike_count() != 0 ? likeBean.getLike_count() - 1 : 0);
                break;
            }
        }
    }

    /**
     * Shows the Weibo share outcome for OK, cancel and fail. Any other error code shows nothing.
     */
    public void onResponse(BaseResponse baseResp) {
        switch (baseResp.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                AppUtils.showMsg(mActivity, "分享成功");
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                AppUtils.showMsg(mActivity, "分享取消");
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                AppUtils.showMsg(mActivity, "分享失败" + "Error Message: " + baseResp.errMsg);
                break;
        }
    }

    /**
     * Marks the live record deleted by sending is_del 1, with a progress message shown. The dialog
     * is dismissed before the outcome is checked. On success the activity returns RESULT_OK and
     * finishes.
     */
    private void deleteLive(final String id) {
        new HttpHelper(this).post(Request.getRequset("/outing/live/record_update"), "删除中...", new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                dismissProgressDialog();
                if (status == Constants.STATUS_SUCCESS) {
                    AppUtils.showMsgCenter(KnotApplyInfoActivity.this, "删除成功");
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    AppUtils.showMsgCenter(KnotApplyInfoActivity.this, response.getMsg());
                }
            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {

                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("token", loginUser.tk);
                params.put("record_id", id);
                params.put("is_del", 1);
                return params;
            }
        });
    }

    private void showMoreMenuPopWindow() {
        if (moreMenuPopWindow == null) {

            View popView = mActivity.getLayoutInflater().inflate(
                    R.layout.popupwindows_youjii_more_layout, null);

            popView.findViewById(R.id.youji_info_menu_edit_tv).setOnClickListener(buttonClickListener);
            popView.findViewById(R.id.youji_info_menu_delete_tv).setOnClickListener(buttonClickListener);

            popView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (moreMenuPopWindow.isShowing()) {
                        moreMenuPopWindow.dismiss();
                    }

                }
            });
            moreMenuPopWindow = new PopupWindow(popView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            moreMenuPopWindow.setFocusable(true);
            moreMenuPopWindow.setOutsideTouchable(true);

            moreMenuPopWindow.setBackgroundDrawable(new BitmapDrawable());
            moreMenuPopWindow.showAsDropDown(rightButton);
        } else if (moreMenuPopWindow.isShowing()) {
            moreMenuPopWindow.dismiss();

        } else {
            moreMenuPopWindow.showAsDropDown(rightButton);
        }
    }

    /**
     * A collected state (1) sends change type 2, and any other state sends 1. The label is not
     * changed here; it is redrawn by getCollectInfo or a matching CollectEvent. With no known
     * state, a message is shown and the state is fetched again.
     */
    private void doCollect() {
        if (collectStateInfo != null) {
            if (collectStateInfo.getState() == 1) {
                new ModelGetHelper(mActivity).doChangeCollect(loginUser.tk, collectType, titleStr, 2);
            } else {
                new ModelGetHelper(mActivity).doChangeCollect(loginUser.tk, collectType, titleStr, 1);
            }
        } else {
            AppUtils.showMsg(mActivity, "获取收藏信息异常");
            getCollectInfo();
        }
    }

    public void onEventMainThread(AppBusEvent.WeiboEvent weiboEvent) {
        // Weibo results from other share transactions are ignored.
        if (TextUtils.equals(weiboEvent.baseResp.transaction, transaction)) {
            onResponse(weiboEvent.baseResp);
        }
    }

    public void onEventMainThread(AppBusEvent.WeixinEvent event) {
        // Only WeixinEvents of type 2 whose transaction matches are shown. Any status other than
        // OK, user cancel or auth denied is reported as a failure.
        if (event.type == 2) {
            if (TextUtils.equals(event.transaction, transaction)) {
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
                AppUtils.showMsg(mActivity, result);
            }
        }
    }

    public void onEventMainThread(AppBusEvent.CollectEvent event) {
        // The event must match both collectType and titleStr. With no known state the state is
        // fetched again; otherwise the event's change type becomes the new state, where 1 means
        // collected, and the label is redrawn.
        if (collectType == event.getCollectInfo().getType() && TextUtils.equals(event.getCollectInfo().getId(), titleStr)) {
            if (collectStateInfo == null) {
                getCollectInfo();
            } else {
                collectStateInfo.setState(event.getChangType());
                initCollectData();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching views that are going
        // away.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
        if (mActivity instanceof YoujiListActivity) {
            StatusBarUtil.setStatusBar(mActivity, Color.WHITE);
        }
    }
}
