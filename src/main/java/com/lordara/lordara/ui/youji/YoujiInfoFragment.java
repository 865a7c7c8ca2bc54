/*
 * Shows one youji in detail: a child fragment chosen by layout_type holds the content, while a
 * bottom bar handles like, comment, collect and share, and a title bar offers delete to the
 * youji's creator. onActivityCreated reads the youji, locationY and height arguments, wires the
 * views in initView and then runs initData. initData adds the content fragment, refetches the
 * youji to refresh it, and loads like, collect and comment state when a user is logged in. Like
 * and collect clicks update the screen at once and then talk to the server. EventBus delivers
 * share results, collect changes and login changes.
 */
package com.lordara.lordara.ui.youji;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.CollectStateInfo;
import com.lordara.lordara.bean.CommentNumBean;
import com.lordara.lordara.bean.LikeBean;
import com.lordara.lordara.bean.LikeNumBean;
import com.lordara.lordara.bean.LikeUserBean;
import com.lordara.lordara.bean.ShareConfigBean;
import com.lordara.lordara.bean.YoujiImageInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.CheckCollectListener;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.ui.user.LoginActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StatusBarUtil;
import com.lordara.lordara.view.windows.PopupShareWindows;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.mm.sdk.modelbase.BaseResp;

import de.greenrobot.event.EventBus;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class YoujiInfoFragment extends BaseFragment {

    /**
     * Screen Y from the list item's position. initView shifts it so that it becomes the top margin
     * of the cover copy and the distance the enter and exit animations travel; onBackPressed plays
     * the exit animation only while it is above zero.
     */
    private int locationY;
    private ImageView animImageView;
    private FrameLayout conentFrameLayout;
    private YoujiInfoWebFragment youjiInfoWebFragment;// 游记详情
    private YoujiInfoVideoNewFragment youjiInfoVideoFragment;// 游记详情视频

    /**
     * Random id from the latest share. Weibo and Weixin result events are acted on only when they
     * carry this same value.
     */
    private String transaction;
    private CheckedTextView collectText;
    private CollectStateInfo collectStateInfo;
    private CheckedTextView goodText;
    /**
     * Last comment count given to initCommentData; zero when logged out.
     */
    private int commentNum;
    private CheckedTextView commentText;
    private LikeBean likeBean;
    /**
     * True while a like or unlike request is in flight, so more taps only mark overLike instead of
     * sending a second request.
     */
    boolean isLiking;
    /**
     * Set when the user tapped like again during an in-flight request. On success, doLikeHttp uses
     * it to send one follow-up that matches the button's final state.
     */
    boolean overLike;
    private YoujiInfoCommentFragment youjiInfoCommentFragment;
    private View menuView;
    private RelativeLayout titleView;
    private YoujiInfoImagesFragment youjiInfoImagesFragment;
    private YoujiInfoWeiXinWebFragment youjiInfoWeiXinWebFragment;
    /**
     * Share data from outside. When present, the share popup uses it instead of building a title
     * and URL from the youji.
     */
    private ShareConfigBean shareConfigBean;

    /**
     * Used only when the share view is clicked, so it may be set any time before then.
     */
    public void setShareConfigBean(ShareConfigBean shareConfigBean) {
        this.shareConfigBean = shareConfigBean;
    }

    protected ImageButton rightButton;
    private PopupWindow moreMenuPopWindow;

    @Override
    protected View getLoadingTargetView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's inset is raised by MainActivity's reported height, so content clears
        // whatever area that height covers; other hosts keep the layout's padding.
        View v = inflater.inflate(R.layout.fragment_youjiinfo_layout, container, false);
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            int height = ((MainActivity) getActivity()).getHeight();
            if (height > 0) {
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + height, v.getPaddingRight(), v.getPaddingBottom());
            }
        }
        return v;
    }

    private Youji youji;
    /**
     * Height from the arguments. Above zero it turns on the cover fly-in animation and is added
     * into the adjusted locationY.
     */
    private int height;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must hold a "youji" parcelable; every later step reads its fields without
        // a null check.
        youji = getArguments().getParcelable("youji");
        locationY = getArguments().getInt("locationY");
        height = getArguments().getInt("height");
        // Registered here and unregistered in onDestroy, so the onEventMainThread handlers run
        // only while the fragment lives.
        EventBus.getDefault().register(this);
        // Bumps the count only in this local copy; the server is told separately by getAddReadNum
        // for layout types 2 and 3.
        youji.read_num = youji.read_num + 1;
        titleView = (RelativeLayout) findViewById(R.id.title_layout);

        // initView must run first: initData calls refreshLoginView, which uses rightButton and the
        // bar texts that initView looks up.
        initView();
        initData();


        // The animation starts only once Glide has delivered the cover, so the sliding copy never
        // shows empty. With no cover or no height, the content is made visible straight away.
        if (!TextUtils.isEmpty(youji.cover_image) && height > 0) {// 动画效果
            ImageCacheUtil.bindImage(mActivity, youji.cover_image, "media", 0, new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            animImageView.setImageDrawable(resource);
                            startInYoujiInfo();
                        }
                    });

        } else {
            if (mActivity instanceof YoujiListActivity) {
                StatusBarUtil.clearColorTranslucentBlackStatusBar(mActivity, 0xFF000000);
            }
            findViewById(R.id.fragment_content_view).setAlpha(1);
        }

    }

    @Override
    public boolean myTouch(View v, MotionEvent event) {
        return false;
    }

    private void getAddReadNum() {
        // One-way report: the reply is ignored, and the network-only policy keeps a cached reply
        // from standing in for the post.
        HttpHelper httpHelper = new HttpHelper(mActivity);
        Request request = Request.getRequset("/youji/readNum/add");
        httpHelper.post(request, CachePolicy.POLICY_NET_ONLY, new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("youji_id", youji.id);
                return params;
            }
        });
    }

    private void getCollectInfo() {
        ModelGetHelper modelGetHelper = new ModelGetHelper(mActivity);
        // Type code 3 marks the item as a youji; the CollectEvent handler filters on the same
        // code. The result is stored and rendered through initCollectData.
        modelGetHelper.getCollectInfo(CachePolicy.POLICY_ON_NET_ERROR, loginUser.tk, 3, youji.id, new CheckCollectListener() {
            @Override
            public void onCheckCollect(CollectStateInfo checkCollectInfo) {
                collectStateInfo = checkCollectInfo;
                initCollectData();
            }
        });
    }

    private void getYoujiCommentNum() {
        HttpHelper httpHelper = new HttpHelper(mActivity);
        Request request = Request.getRequset("/outing/comment/num_list");
        httpHelper.post(request, CachePolicy.POLICY_NET_ONLY, new AbstractHttpListener() {
            // Filled in doInBackground and read in doInUI, so both callbacks share this listener
            // instance.
            List<CommentNumBean> commentNumBeanList;

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    // A null list becomes an empty one, so doInUI can call size() after any
                    // successful reply.
                    commentNumBeanList = response.listFrom(CommentNumBean.class, "num_list");
                    if (commentNumBeanList == null) {
                        commentNumBeanList = new ArrayList<>();
                    }
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    if (commentNumBeanList.size() > 0) {
                        // Only one title is sent, so the first entry's max floor is used as the
                        // comment count.
                        initCommentData(commentNumBeanList.get(0).getMax_floor());
                    }
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());

                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                params.put("platform", "Android");
                List<String> titles = new ArrayList<>();
                titles.add("youji_" + youji.id);
                // The server takes titles as a JSON array string, e.g. ["youji_42"] for youji id
                // 42.
                params.put("titles", new Gson().toJson(titles));
                return params;
            }
        });
    }

    private void initCollectData() {
        // Null means the state is not loaded yet, so the checkbox and label keep their current
        // look.
        if (collectStateInfo != null) {
            collectText.setChecked(collectStateInfo.getState() == 1);
            if (collectStateInfo.getState() == 1) {
                collectText.setText(" " + "已收藏");
            } else {
                collectText.setText(" " + "收藏");
            }
        }
    }

    /**
     * Zero or a negative count shows the plain comment label; any positive count replaces it with
     * the number.
     */
    public void initCommentData(int commentNum) {
        this.commentNum = commentNum;
        if (commentNum > 0) {
            commentText.setText(" " + commentNum);
        } else {
            commentText.setText(" " + "评论");
        }
    }

    public void initView() {
        rightButton = (ImageButton) findViewById(R.id.right_button);
        findViewById(R.id.youji_info_back_iv).setOnClickListener(buttonClickListener);
        collectText = (CheckedTextView) findViewById(R.id.collect_button);
        goodText = (CheckedTextView) findViewById(R.id.youji_good_button);
        commentText = (CheckedTextView) findViewById(R.id.youji_comment_button);
        collectText.setOnClickListener(buttonClickListener);
        goodText.setOnClickListener(buttonClickListener);
        menuView = findViewById(R.id.youji_info_menu_view);

        conentFrameLayout = (FrameLayout) findViewById(R.id.youji_info_content_frame);
        animImageView = (ImageView) findViewById(R.id.youji_list_anim_image);

        // The cover copy takes two thirds of the screen width, e.g. 1080 px wide gives 720 px
        // tall.
        animImageView.getLayoutParams().height = (int) (AppUtils.getScreenWidth() / 1.5);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) animImageView.getLayoutParams();
        // Worked case: width 1080, locationY 900, height 300 gives 900 - 720 + 300 = 480. The
        // multiplication comes before the integer division, so 1080 * 500 / 750 is exactly 720.
        locationY = locationY - AppUtils.getScreenWidth() * 500 / 750 + height;
        layoutParams.topMargin = locationY;
        findViewById(R.id.youji_good_view).setOnClickListener(buttonClickListener);
        findViewById(R.id.youji_comment_view).setOnClickListener(buttonClickListener);
        findViewById(R.id.youji_collect_view).setOnClickListener(buttonClickListener);
        findViewById(R.id.youji_info_share_view).setOnClickListener(buttonClickListener);
    }

    protected void setSystemBarStyle() {
        // The returned height is the extra room for a translucent status bar. The title bar grows
        // by that much and pads its top, so its content stays below the bar.
        int height = StatusBarUtil.setColorTranslucentWhiteStatusBar(mActivity, 0);
        if (height > 0) {
            titleView.getLayoutParams().height += height;
            titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop() + height, titleView.getPaddingRight(), titleView.getPaddingBottom());
        }
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.youji_info_back_iv:
                    onBackPressed();
                    break;
                case R.id.youji_good_view:
                case R.id.youji_good_button:
                    // Like, comment and collect each ask for login first. checkLoginStatus also
                    // reloads loginUser, which these actions need for the token.
                    if (checkLoginStatus()) {
                        dolikeClick();
                    }
                    break;
                case R.id.youji_comment_view:
                    if (checkLoginStatus()) {
                        // The comment fragment is built once and reused. It is added again only
                        // when it is not attached, so repeat taps while it shows do nothing.
                        if (youjiInfoCommentFragment == null || !youjiInfoCommentFragment.isAdded()) {
                            if (youjiInfoCommentFragment == null) {
                                youjiInfoCommentFragment = new YoujiInfoCommentFragment();
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("youji", youji);
                                youjiInfoCommentFragment.setArguments(bundle);
                            }
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.youji_push_bottom_in, R.anim.youji_push_bottom_out);
                            ft.add(R.id.youji_info_commnet_frame, youjiInfoCommentFragment);
                            // Putting it on the back stack lets onBackPressed see it and remove it
                            // after its exit animation.
                            ft.addToBackStack(youjiInfoCommentFragment.getClass().toString());
                            ft.commitAllowingStateLoss();
                            youjiInfoCommentFragment.inFragment();
                        }
                    }
                    break;
                case R.id.youji_collect_view:
                case R.id.collect_button:
                    if (checkLoginStatus()) {
                        doCollect();
                    }
                    break;
                case R.id.youji_info_share_view:
                    // Sharing needs either an outside config or a youji URL; with neither, a
                    // message is shown and no popup opens.
                    if (shareConfigBean == null && TextUtils.isEmpty(youji.youji_url)) {
                        AppUtils.showMsg(mActivity, "数据异常");
                        break;
                    }
                    PopupShareWindows popupShareWindows = new PopupShareWindows(mActivity, mActivity.getWindow().getDecorView());
                    if (shareConfigBean != null) {
                        popupShareWindows.initData(shareConfigBean);
                    } else {
                        String shareUrl = youji.youji_url;
                        // For layout type 1 the share link is built from the youji id, not taken
                        // from youji_url, which initData points at a different page.
                        if (youji.layout_type == 1) {
                            TreeMap<String, Object> param = new TreeMap<>();
                            param.put("youji_id", youji.id);
                            shareUrl = HttpHelper.createGetUrl("/sharing/web-share-youji-new/index.html", param);
                        }
                        popupShareWindows.initData(youji.title, youji.title, shareUrl, youji.cover_image);
                    }
                    // A fresh 32-hex-character id for each share. Results from earlier share
                    // popups then no longer match and are ignored.
                    transaction = UUID.randomUUID().toString().replaceAll("-", "");
                    popupShareWindows.setTransaction(transaction);
                    break;
                case R.id.right_button:
                    // Same test that makes the button visible in refreshLoginView, run again at
                    // click time against the freshly reloaded user.
                    if (checkLoginStatus() && !TextUtils.equals("SMS", youji.platform) && !TextUtils.isEmpty(youji.platform)) {
                        if (TextUtils.equals(youji.create_id, loginUser.ui + "")) {
                            DialogImpl.getInstance().showDialog(mActivity, "提示", "确定删除", "确定", "取消", new DialogCallBack() {
                                @Override
                                public void onClick(int what) {
                                    switch (what) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Only the positive button deletes; any other choice
                                            // closes the dialog with no request.
                                            deleteYouji();
                                            break;
                                    }
                                }
                            });
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void initData() {
        if (youji != null) {
            Fragment fragment = null;
            // The default branch is written first but runs only when layout_type is not 2, 3 or 4,
            // which includes type 1. Each branch sets youji_url and picks exactly one content
            // fragment.
            switch (youji.layout_type) {
                default:
                    TreeMap<String, Object> param = new TreeMap<>();
                    param.put("youji_id", youji.id);
                    youji.youji_url = HttpHelper.createGetUrl("/lordara-h5/web-youji/index.html", param);

                    youjiInfoWebFragment = new YoujiInfoWebFragment();
                    fragment = youjiInfoWebFragment;
                    break;
                case 2:
                    TreeMap<String, Object> param1 = new TreeMap<>();
                    param1.put("youji_id", youji.id);
                    youji.youji_url = HttpHelper.createGetUrl("/sharing/web-share-youji-new/index.html", param1);

                    youjiInfoVideoFragment = new YoujiInfoVideoNewFragment();
                    fragment = youjiInfoVideoFragment;
                    // Only the video and image layouts report a read to the server.
                    getAddReadNum();
                    break;
                case 3:


                    Type type = new ParameterizedType() {
                        @Override
                        public Type getRawType() {
                            return ArrayList.class;
                        }

                        @Override
                        public Type getOwnerType() {
                            return null;
                        }

                        @Override
                        public Type[] getActualTypeArguments() {
                            Type[] type = new Type[]{YoujiImageInfo.class};
                            return type;
                        }
                    };
                    ArrayList<YoujiImageInfo> youjiImageInfos = null;

                    try {
                        // content is parsed as a JSON array of YoujiImageInfo through a hand-built
                        // ArrayList<YoujiImageInfo> type. A parse failure leaves the list null and
                        // the cover unchanged.
                        youjiImageInfos = new Gson().fromJson(youji.content, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (youjiImageInfos != null && youjiImageInfos.size() > 0) {
                        // The first image becomes the cover, which the share popup and the cover
                        // animation use later.
                        youji.cover_image = youjiImageInfos.get(0).getImage_url();
                    }

                    TreeMap<String, Object> param2 = new TreeMap<>();
                    param2.put("youji_id", youji.id);
                    youji.youji_url = HttpHelper.createGetUrl("/sharing/web-share-youji-new/index.html", param2);

                    youjiInfoImagesFragment = new YoujiInfoImagesFragment();
                    fragment = youjiInfoImagesFragment;
                    getAddReadNum();
                    break;
                case 4:
                    try {
                        // For type 4, content is a JSON object whose "url" replaces youji_url only
                        // when it is not empty; otherwise the URL passed in is kept.
                        JSONObject jsonObject = new JSONObject(youji.content);
                        String youji_url = JSONUtil.getString(jsonObject, "url");
                        if (!TextUtils.isEmpty(youji_url)) {
                            youji.youji_url = youji_url;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    youjiInfoWeiXinWebFragment = new YoujiInfoWeiXinWebFragment();
                    fragment = youjiInfoWeiXinWebFragment;
                    break;
            }

            Bundle bundle = new Bundle();
            bundle.putParcelable("youji", youji);
            // fragment is never null here, since every branch of the switch assigns one.
            fragment.setArguments(bundle);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.youji_info_content_frame, fragment);
            // Allowing state loss lets the add go through even when the host's state is already
            // saved.
            ft.commitAllowingStateLoss();


            // Fetches a fresh copy of this youji, which replaces the field and goes through
            // refreshData.
            getYouji(CachePolicy.POLICY_ON_NET_ERROR);

            refreshLoginView();

        }
    }

    public void onBackPressed() {
        // Priority: first close the comment panel, then any other child back entry, then leave the
        // page with the cover animation, and last leave without it.
        if (youjiInfoCommentFragment != null && youjiInfoCommentFragment.isAdded()) {
            youjiInfoCommentFragment.exitFragment();
            // The 200 ms wait gives the comment fragment's exit animation time to run before it is
            // popped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getChildFragmentManager().popBackStack();
                }
            }, 200);
        } else if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
        } else if (locationY > 0) {
            exitInYoujiInfo();

            // The 400 ms wait matches the exit slide length, so the fragment is removed only after
            // the cover has moved back.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((FragmentActivity) mActivity).getSupportFragmentManager().popBackStack();
                }
            }, 400);

        } else {
            // Hosted alone, the activity is closed; in any other host the fragment is popped from
            // the host's stack.
            if (mActivity instanceof YoujiInfoActivity) {
                mActivity.finish();
            } else {
                ((FragmentActivity) mActivity).getSupportFragmentManager().popBackStack();
            }
        }
    }

    public void startInYoujiInfo() {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The copy becomes visible only when the slide starts, so it stays hidden while
                // the cover loads.
                animImageView.setAlpha(1);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mActivity instanceof YoujiListActivity) {
                    StatusBarUtil.clearColorTranslucentBlackStatusBar(mActivity, 0xFF000000);
                }
                // After the slide, the real content fades in over 200 ms and then the copy is
                // hidden, so the two swap without a gap.
                ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.fragment_content_view), "alpha", 0, 1);
                animator.setDuration(200);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animImageView.setAlpha(0);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animator.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 1, 1.184834123222749f, ScaleAnimation.RELATIVE_TO_SELF,
                0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setFillAfter(true);
        // Moves the copy up by locationY from its top margin, so it ends at the top of the frame;
        // fill-after keeps it there.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -locationY);
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(400);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillAfter(true);
        animImageView.startAnimation(animationSet);
    }

    public void exitInYoujiInfo() {
        // Clears the enter animation's held end state before the reverse slide starts.
        animImageView.clearAnimation();
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animImageView.setAlpha(1);
                // The content is hidden at once, so only the cover copy is seen moving back to its
                // place in the list.
                findViewById(R.id.fragment_content_view).setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animImageView.setAlpha(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 1.184834123222749f, 1, ScaleAnimation.RELATIVE_TO_SELF,
                0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setFillAfter(true);
        // The exact reverse of the enter slide, from -locationY back to the copy's top margin,
        // over the same 400 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -locationY, 0);
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(400);
        animationSet.addAnimation(translateAnimation);

        animationSet.setFillAfter(true);
        animImageView.startAnimation(animationSet);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The orientation is read from the fragment's resources, not from newConfig: landscape
        // turns on full screen and portrait turns it off.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showFullView();
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            hideFullView();
        }

        super.onConfigurationChanged(newConfig);
    }

    public void showFullView() {
        // Full screen hides the system status bar as well as the title bar and bottom bar.
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        titleView.setVisibility(View.GONE);
        menuView.setVisibility(View.GONE);
    }

    public void hideFullView() {
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        titleView.setVisibility(View.VISIBLE);
        menuView.setVisibility(View.VISIBLE);
    }

    private void refreshData() {
        // Rebuilds derived fields on the fetched youji the way initData does, but adds no fragment
        // and sends no read count. For type 4 the parsed "url" is assigned even when empty.
        switch (youji.layout_type) {
            case 2:
                TreeMap<String, Object> param1 = new TreeMap<>();
                param1.put("youji_id", youji.id);
                youji.youji_url = HttpHelper.createGetUrl("/sharing/web-share-youji-new/index.html", param1);
                break;
            case 3:


                Type type = new ParameterizedType() {
                    @Override
                    public Type getRawType() {
                        return ArrayList.class;
                    }

                    @Override
                    public Type getOwnerType() {
                        return null;
                    }

                    @Override
                    public Type[] getActualTypeArguments() {
                        Type[] type = new Type[]{YoujiImageInfo.class};
                        return type;
                    }
                };
                ArrayList<YoujiImageInfo> youjiImageInfos = null;

                try {
                    youjiImageInfos = new Gson().fromJson(youji.content, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (youjiImageInfos != null && youjiImageInfos.size() > 0) {
                    youji.cover_image = youjiImageInfos.get(0).getImage_url();
                }

                TreeMap<String, Object> param2 = new TreeMap<>();
                param2.put("youji_id", youji.id);
                youji.youji_url = HttpHelper.createGetUrl("/sharing/web-share-youji-new/index.html", param2);

                break;
            case 4:
                try {
                    JSONObject jsonObject = new JSONObject(youji.content);
                    youji.youji_url = JSONUtil.getString(jsonObject, "url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                TreeMap<String, Object> param3 = new TreeMap<>();
                param3.put("youji_id", youji.id);
                youji.youji_url = HttpHelper.createGetUrl("/lordara-h5/web-youji/index.html", param3);

                break;
        }

        AppBusEvent.YouJiEvent youJiEvent = new AppBusEvent.YouJiEvent();
        youJiEvent.setYouji(youji);
        // Other screens get the refreshed youji through this event; it carries no type, unlike the
        // one sent after delete.
        EventBus.getDefault().post(youJiEvent);
        // initData creates exactly one of these fragments, so at most one branch of this chain
        // finds a non-null field.
        if (youjiInfoImagesFragment != null) {
            youjiInfoImagesFragment.refreshYoujiData(youji);
        } else if (youjiInfoVideoFragment != null) {
            youjiInfoVideoFragment.refreshYoujiData(youji);
        } else if (youjiInfoWeiXinWebFragment != null) {
            youjiInfoWeiXinWebFragment.refreshYoujiData(youji);
        } else if (youjiInfoWebFragment != null) {
            youjiInfoWebFragment.refreshYoujiData(youji);
        }
    }

    /**
     * 获取点赞列表
     */
    private void getLikeUserList() {
        HttpHelper httpHelper = new HttpHelper(mActivity);
        Request request = Request.getRequset("/outing/like_sys/like_list");
        httpHelper.post(request, new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    // Replaces any local like state with the server's, including the list that
                    // addLikeUser and delLikeUser edit.
                    likeBean = response.model(LikeBean.class);
                    refreshLikeData();
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                params.put("title", "youji_" + youji.id);
                params.put("platform", "Android");
                params.put("direction", 1);
                return params;
            }
        });
    }

    private void refreshLikeData() {
        if (likeBean != null) {
            // Checked state follows is_like. A positive count then replaces the label, e.g.
            // is_like 1 and count 5 shows a checked " 5".
            if (likeBean.getIs_like() == 0) {
                goodText.setChecked(false);
                goodText.setText(" " + "赞");
            } else {
                goodText.setChecked(true);
                goodText.setText(" " + "已赞");
            }
            if (likeBean.getLike_count() > 0) {
                goodText.setText(" " + (likeBean.getLike_count()));
            }
        }
    }

    /**
     * Compares the button state with the state passed in. It picks add when checked but not liked,
     * and del when unchecked but liked, so only the difference left by clicks during the last
     * request is sent. When they agree nothing is sent and both flags are cleared.
     */
    private void overLike(boolean isLiked) {
        String task = null;
        // Example: a like was sent, then tapped again before the reply, so the button is
        // unchecked. The like succeeded, isLiked is true, and "/like/del" is chosen.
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

    private void dolikeClick() {
        String task = null;
        // With no like data yet, a tap counts as a like. The screen is updated before the request,
        // and doLikeHttp reverses the change on failure.
        if (likeBean == null || likeBean.getIs_like() == 0) {
            addLikeUser();
            task = "/outing/like_sys/like";
            Animation animation1 = AnimationUtils.loadAnimation(mActivity, R.anim.active_collec_anim);
            goodText.startAnimation(animation1);
        } else {
            delLikeUser();
            task = "/outing/like_sys/cancel";
        }
        refreshLikeData();
        // task is always set above, so any tap during an in-flight request marks overLike.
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

    /**
     * Everything runs in doInUI. A failure undoes the local change and re-renders. A success
     * broadcasts the locally held count and state as a LikeNumEvent and sends any follow-up.
     */
    private void doLikeHttp(String task) {
        HttpHelper httpHelper = new HttpHelper(mActivity);
        httpHelper.post(Request.getRequset(task), new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                goodText.setEnabled(true);
                if (status == Constants.STATUS_SUCCESS) {
                    AppBusEvent.LikeNumEvent likeNumEvent = new AppBusEvent.LikeNumEvent();
                    LikeNumBean likeNumBean = new LikeNumBean();
                    likeNumBean.setTitle("youji_" + youji.id);
                    // likeBean is not null here: addLikeUser or delLikeUser always creates it
                    // before the first request.
                    likeNumBean.setIs_like(likeBean.getIs_like());
                    likeNumBean.setLike_count(likeBean.getLike_count());
                    likeNumEvent.setLikeNumBean(likeNumBean);
                    EventBus.getDefault().post(likeNumEvent);
                    if (overLike) {
                        // The request id tells which way the finished call went, so overLike can
                        // compare it with the button's current state.
                        overLike(request.requestId.equals("/outing/like_sys/like") || request.requestId.equals("/like/add"));
                    } else {
                        isLiking = false;
                    }
                } else {
                    isLiking = false;
                    // Reverts the change: a failed cancel puts the user back, and a failed like
                    // removes them.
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
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                params.put("title", "youji_" + youji.id);
                params.put("platform", "Android");
                return params;
            }
        });
    }

    private void addLikeUser() {
        LikeUserBean likeUser = new LikeUserBean();
        // Like time is stored in seconds with a fraction, e.g. 1500 ms gives 1.5.
        likeUser.setLike_time(System.currentTimeMillis() / 1000.0);
        likeUser.setLike_uid(loginUser.ui + "");
        if (likeBean == null) {
            likeBean = new LikeBean();
        }
        // The duplicate check goes through the list's contains, so it relies on how LikeUserBean
        // defines equality; a new entry goes to the front.
        if (!likeBean.getLike_list().contains(likeUser)) {
            likeBean.setIs_like(1);
            likeBean.setLike_count(likeBean.getLike_count() + 1);
            likeBean.getLike_list().add(0, likeUser);
        }

    }

    private void delLikeUser() {
        if (likeBean == null) {
            likeBean = new LikeBean();
        }
        // Removes only the first entry with this user id. If none matches, is_like and the count
        // stay as they are.
        for (int i = 0; i < likeBean.getLike_list().size(); i++) {
            LikeUserBean lUser = likeBean.getLike_list().get(i);
            if (TextUtils.equals(lUser.getLike_uid(), loginUser.ui + "")) {
                likeBean.getLike_list().remove(i);
                likeBean.setIs_like(0);
                // The count stops at zero, so a stale zero never turns negative.
                likeBean.setLike_count(likeBean.getLike_count() == 0 ? 0 : likeBean.getLike_count() - 1);
                break;
            }
        }
    }

    public void onResponse(BaseResponse baseResp) {
        // Only OK, cancel and fail codes show a message; any other code is ignored.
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
     * The user is re-read from preferences on each check. No stored user, or one with an empty
     * token, opens the login screen and returns false.
     */
    private boolean checkLoginStatus() {
        // The result is stored in loginUser, which later requests read for the token.
        loginUser = SharePrefUtil.getInstance().getLoginUser();
        if (loginUser != null && !TextUtils.isEmpty(loginUser.tk)) {
            return true;
        } else {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            mActivity.startActivity(intent);
            mActivity.overridePendingTransition(R.anim.in_from_bottom, R.anim.alpha_out_exit);
            return false;
        }
    }

    private void deleteYouji() {
        HttpHelper httpHelper = new HttpHelper(mActivity);
        httpHelper.post(Request.getRequset("/youji/app_delete"), "正在删除...", new AbstractHttpListener() {

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    AppUtils.showMsgCenter(mActivity, "删除成功");
                    AppBusEvent.YouJiEvent youJiEvent = new AppBusEvent.YouJiEvent();
                    // Type 3 marks the event as a deletion for the screens that listen for it.
                    youJiEvent.setType(3);
                    youJiEvent.setYouji(youji);
                    EventBus.getDefault().post(youJiEvent);
                    // Zeroing locationY makes onBackPressed leave without the cover animation.
                    locationY = 0;
                    onBackPressed();
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {

                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                params.put("youji_id", youji.id);
                return params;
            }
        });

    }


    private void showMoreMenuPopWindow() {
        // Built on first use; later calls toggle the same popup between shown and hidden.
        if (moreMenuPopWindow == null) {
            View popView = mActivity.getLayoutInflater().inflate(R.layout.popupwindows_youjii_more_layout, null);
            popView.findViewById(R.id.youji_info_menu_edit_tv).setOnClickListener(buttonClickListener);
            popView.findViewById(R.id.youji_info_menu_delete_tv).setOnClickListener(buttonClickListener);
            popView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the full-screen backdrop closes the popup.
                    if (moreMenuPopWindow.isShowing()) {
                        moreMenuPopWindow.dismiss();
                    }
                }
            });
            moreMenuPopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            moreMenuPopWindow.setFocusable(true);
            moreMenuPopWindow.setOutsideTouchable(true);
            // A background drawable is set so outside touches can close the popup.
            moreMenuPopWindow.setBackgroundDrawable(new BitmapDrawable());
            moreMenuPopWindow.showAsDropDown(rightButton);
        } else {
            if (moreMenuPopWindow.isShowing()) {
                moreMenuPopWindow.dismiss();
            } else {
                moreMenuPopWindow.showAsDropDown(rightButton);
            }
        }

    }

    private void doCollect() {
        // Passes 2 when the youji is already collected and 1 otherwise. This method shows no
        // result; with no state loaded it shows a message and refetches the state.
        if (collectStateInfo != null) {
            if (collectStateInfo.getState() == 1) {// 已收藏
                ModelGetHelper modelGetHelper = new ModelGetHelper(mActivity);
                modelGetHelper.doChangeCollect(loginUser.tk, 3, youji.id, 2);
            } else {// 未收藏
                ModelGetHelper modelGetHelper = new ModelGetHelper(mActivity);
                modelGetHelper.doChangeCollect(loginUser.tk, 3, youji.id, 1);
            }
        } else {
            AppUtils.showMsg(mActivity, "获取收藏信息异常");
            getCollectInfo();
        }
    }

    private void getYouji(CachePolicy cachePolicy) {
        HttpHelper httpHelper = new HttpHelper(mActivity);
        Request request = Request.getRequset("/youji/list_by_id");
        httpHelper.post(request, cachePolicy, new AbstractHttpListener() {
            List<Youji> list;

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    list = response.listFrom(Youji.class, "youji_list");
                    // Only a fresh network reply is written to the model cache, so a cached reply
                    // is never saved back.
                    if (!response.isCache() && list != null && list.size() > 0) {
                        Youji youji = list.get(0);
                        ModelCacheUtil.getInstance().saveYouji(youji);
                    }
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    if (list != null && list.size() > 0) {
                        // Replaces the youji field, so later clicks and requests use the server's
                        // copy.
                        youji = list.get(0);
                        refreshData();
                    }
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();

                List<String> uis = new ArrayList<>();
                uis.add(youji.id);
                // Sent as a JSON array holding only this youji's id.
                params.put("youji_ids", new Gson().toJson(uis));

                return params;
            }
        });
    }

    public void onEventMainThread(AppBusEvent.WeiboEvent weiboEvent) {
        // Acts only on results from this fragment's latest share popup.
        if (TextUtils.equals(weiboEvent.baseResp.transaction, transaction)) {
            onResponse(weiboEvent.baseResp);
        }
    }

    public void onEventMainThread(AppBusEvent.WeixinEvent event) {
        // Only type 2 Weixin events are handled here, and only when the transaction matches.
        if (event.type == 2) {
            if (!TextUtils.equals(event.transaction, transaction)) {
                return;
            }
            String result = null;
            switch (event.status) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    result = "分享被拒绝";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = "分享取消";
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    result = "分享成功";
                    break;
                // Any code not listed, including unknown ones, is shown as a failed share.
                default:
                    result = "分享失败";
                    break;
            }
            AppUtils.showMsg(mActivity, result);
        }
    }

    public void onEventMainThread(AppBusEvent.CollectEvent event) {
        // Acts only on collect changes for a youji (type 3) with this id. With no state loaded it
        // refetches; otherwise it takes the event's change type as the new state.
        if (3 == event.getCollectInfo().getType() && TextUtils.equals(event.getCollectInfo().getId(), youji.id)) {
            if (collectStateInfo == null) {
                getCollectInfo();
            } else {
                collectStateInfo.setState(event.getChangType());
                initCollectData();
            }
        }
    }

    public void onEventMainThread(AppBusEvent.UserEvent event) {
        // Type 6 reloads the stored user, so the bars and delete button follow a login change made
        // elsewhere.
        if (event.type == 6) {
            loginUser = SharePrefUtil.getInstance().getLoginUser();
            refreshLoginView();
        }
    }

    private void refreshLoginView() {
        // Logged out: the delete button is hidden, and the collect and comment labels are reset to
        // their plain text.
        if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
            rightButton.setVisibility(View.GONE);
            collectStateInfo = new CollectStateInfo();
            initCollectData();
            initCommentData(0);
        } else {
            // Logged in: like, collect and comment state are requested separately, and each fills
            // its own view when its reply arrives.
            getLikeUserList();
            getCollectInfo();
            getYoujiCommentNum();
            if (!TextUtils.equals("SMS", youji.platform) && !TextUtils.isEmpty(youji.platform) && TextUtils.equals(youji.create_id, loginUser.ui + "")) {
                rightButton.setImageResource(R.drawable.youji_info_delete_ico);
                rightButton.setOnClickListener(buttonClickListener);
                rightButton.setVisibility(View.VISIBLE);
            } else {
                rightButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops bus events from reaching the fragment while it is torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // When hosted by the list activity, its white status bar is restored.
        if (mActivity instanceof YoujiListActivity) {
            StatusBarUtil.setStatusBar(mActivity, 0xFFFFFFFF);
        }
    }


}
