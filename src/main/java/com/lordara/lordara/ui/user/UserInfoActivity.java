/*
 * Displays one user's data, chosen by the int "ui" extra, in a RecyclerView whose header holds the
 * avatar, name, gender icon and album cover, with tags, leader info, youji and feed data passed to
 * UserInfoAdapter. onCreate builds the views, then refresData draws whatever ModelCacheUtil holds
 * for ui and sends one HTTP request per section. Each HttpHelper listener builds its params in
 * getParams, parses into its own fields in doInBackground and hands the result to the adapter in
 * doInUI. Later changes arrive through EventBus onEventMainThread handlers, which patch the same
 * fields and adapter data. A scroll listener fades the title bar in once the header passes a
 * computed distance.
 */
package com.lordara.lordara.ui.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.nineoldandroids.animation.ObjectAnimator;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.CollectStateInfo;
import com.lordara.lordara.bean.CommentNumBean;
import com.lordara.lordara.bean.FeedData;
import com.lordara.lordara.bean.LeaderInfoBean;
import com.lordara.lordara.bean.LikeNumBean;
import com.lordara.lordara.bean.TagInfo;
import com.lordara.lordara.bean.UserAlbum;
import com.lordara.lordara.bean.YoujiData;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.UserViewHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.CheckCollectListener;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.User;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.adapter.UserInfoAdapter;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.ui.msg.ChatActivity;
import com.lordara.lordara.ui.msg.FriendApplyActivity;
import com.lordara.lordara.ui.msg.FriendMarkActivity;
import com.lordara.lordara.ui.my.MySettingActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.ui.photo.UserAlbumPicsActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StatusBarUtil;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.CircularImage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * loginUser is used here without being declared, so it comes from the superclass. It supplies the
 * tk token sent with every request, and its ui is compared with this screen's ui to choose
 * buttons, request parameters and click targets.
 */
public class UserInfoActivity extends BaseActionBarActivity{
    private Toolbar mToolbar;
    private TextView titleText;
    private TextView usernameText;
    private TextView contentText;
    private RecyclerView mRecyclerView;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private ImageView titleImage;
    private ImageButton leftButton;
    private CheckedTextView rightButton;
    private CheckedTextView collectButton;
    private CircularImage headImage;
    /**
     * Latest User for ui. refresData takes it from ModelCacheUtil, then getUserInfo replies and
     * UserEvent or FriendEvent updates replace or patch it. It stays null if neither the cache nor
     * the network supplies one.
     */
    private User user;
    /**
     * Album summary drawn by initCoverImage. It can come from the launching intent, the cache, the
     * /gallery/photo/list reply or a type 4 UserEvent, and a value present when refresData runs
     * skips the album request.
     */
    private UserAlbum userAlbum;
    /**
     * Tags from /label/user_labels or a type 5 UserEvent; initTagList ignores the field while it
     * is null.
     */
    private List<TagInfo> tagInfoArrayList;
    private ImageView sexImage;
    private ImageView headImageView;
    private ImageView headImageIco;
    private TextView photoNumTv;
    /**
     * Header view added to the adapter in initView; getScrollY measures its decorated top to drive
     * the title fade.
     */
    private View mViewHeader;
    private LinearLayout userlayout;
    private UserInfoAdapter mUserInfoAdapter;
    //这个id是传过来的，部分字段还来自缓存可能是空，显示还是用这个
    private int ui;
    /**
     * Title bar layout; setSystemBarStyle enlarges it, and its height is subtracted in the scroll
     * distance used by getAlpha and isVisible.
     */
    private RelativeLayout titleView;
    /**
     * Collect state from getCollectInfo. It is null until that reply arrives, and doCollect
     * answers a null value with a message and a new request.
     */
    private CollectStateInfo collectStateInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before any request starts, so the UserEvent posted by getUserInfo's
        // network reply reaches this activity; onDestroy unregisters.
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // ui defaults to 0 when the extra is missing, and every request parameter and cache key
        // below is built from it.
        ui=getIntent().getIntExtra("ui", 0);
        // An album passed by the caller lets refresData draw the cover at once and skip the album
        // request.
        if (getIntent().hasExtra("userAlbum")){
            userAlbum= (UserAlbum) getIntent().getSerializableExtra("userAlbum");
        }
        setContentView(R.layout.activity_info_layout);
        // titleView must be found before setSystemBarStyle, which resizes it.
        titleView= (RelativeLayout) findViewById(R.id.title_layout);
        setSystemBarStyle();

        // initView must run before initListener, which attaches listeners to the views it finds.
        // Both must run before refresData, whose callbacks write into those views and the adapter.
        initView();
        initListener();
        refresData();
    }

    @Override
    protected void setSystemBarStyle() {
        // StatusBarUtil returns a margin; when it is positive the title bar grows by that amount
        // and gains the same extra top padding, so its contents move down by the margin. Example:
        // a 60 px margin turns a 150 px bar with 0 top padding into a 210 px bar with 60 px
        // padding.
        int maragin=StatusBarUtil.setColorTranslucentBlackStatusBar(this,0);
        if (maragin>0){
            titleView.getLayoutParams().height=titleView.getLayoutParams().height+maragin;
            titleView.setPadding(titleView.getPaddingLeft(),titleView.getPaddingTop()+maragin,
                    titleView.getPaddingRight(),titleView.getPaddingBottom());
        }
    }

    private void refresData() {
        // A Handler created on this thread runs the Runnable after the current message, such as
        // onCreate, has finished. Cached data is drawn first, and the network requests follow.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // A null cache entry leaves the header blank until getUserInfo or a UserEvent
                // supplies the user. After onNewIntent this also replaces the previous user,
                // possibly with null.
                user= ModelCacheUtil.getInstance().getUser(ui+"");
                if (user != null){
                    initUserData(user);
                }
                // When an album is already present, as when the intent carried one, it is drawn
                // and no album request is sent. Otherwise the cached album is drawn if there is
                // one, and getPictureList still fetches a fresh copy.
                if (UserInfoActivity.this.userAlbum!=null){
                    initCoverImage();
                }else {
                    UserInfoActivity.this.userAlbum=ModelCacheUtil.getInstance().getUserAlbum(ui+"");
                    if (UserInfoActivity.this.userAlbum!=null){
                        initCoverImage();
                    }
                    getPictureList();
                }
                // User and leader data use POLICY_NET_ONLY, while youji and feeds pass
                // POLICY_ON_NET_ERROR. Each reply updates only its own field and its own part of
                // the adapter.
                getUserInfo(CachePolicy.POLICY_NET_ONLY);
                getLeaderInfo(CachePolicy.POLICY_NET_ONLY);
                getYouji(CachePolicy.POLICY_ON_NET_ERROR);
                getFeeds(CachePolicy.POLICY_ON_NET_ERROR);
                getTagList();
                getCollectInfo();
            }
        });
    }

    private void getCollectInfo() {
        // The collect button stays hidden until a state arrives. When ui equals loginUser.ui
        // (compared as strings) no request is made.
        collectButton.setVisibility(View.GONE);
        if (TextUtils.equals(""+this.ui,""+loginUser.ui)){
        }else {
            ModelGetHelper modelGetHelper=new ModelGetHelper(this);
            // Type 1 and the ui string identify this user; the CollectEvent handler matches the
            // same pair. The callback stores the state and redraws through initCollectData.
            modelGetHelper.getCollectInfo(CachePolicy.POLICY_ON_NET_ERROR, loginUser.tk, 1, ""+ui, new CheckCollectListener() {
                @Override
                public void onCheckCollect(CollectStateInfo collectStateInfo) {
                    UserInfoActivity.this.collectStateInfo =collectStateInfo;
                    initCollectData();
                }
            });
        }
    }

    private void initCollectData() {
        // With no state nothing changes, so the button keeps the visibility left by getCollectInfo
        // or initUserData. State 1 checks it, and any other value unchecks it.
        if (collectStateInfo!= null){
            collectButton.setVisibility(View.VISIBLE);
            if (collectStateInfo.getState()==1){
                collectButton.setChecked(true);
            }else {
                collectButton.setChecked(false);
            }
        }
    }

    private void getPictureList() {
        HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/gallery/photo/list"),
                CachePolicy.POLICY_ON_NET_ERROR, new AbstractHttpListener() {
                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        // user_id is sent only when ui differs from loginUser.ui; otherwise the
                        // request carries just the token.
                        TreeMap<String,Object> params = new TreeMap<String, Object>();
                        params.put("token",loginUser.tk);
                        if (ui!= loginUser.ui) {
                            params.put("user_id", ui);
                        }
                        return params;
                    }

                    @Override
                    public void doInBackground(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS){
                            // The whole result is parsed with Gson into UserAlbum, replacing any
                            // cached or passed-in album before doInUI draws it.
                            UserInfoActivity.this.userAlbum = new Gson().fromJson(response.result,UserAlbum.class);
                            // Only network replies are written back, under the same ui string key
                            // that refresData reads, so a cache hit never rewrites itself.
                            if (userAlbum!= null && !response.isCache())
                                ModelCacheUtil.getInstance().saveUserAlbum(""+ui,userAlbum);
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS){
                            initCoverImage();
                        }else {
                            // On failure the server message is shown and the current cover stays
                            // in place.
                            AppUtils.showMsgCenter(UserInfoActivity.this,response.getMsg());
                        }
                    }
        });
    }

    private void getTagList() {
        HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/label/user_labels"),
                CachePolicy.POLICY_ON_NET_ERROR, new AbstractHttpListener() {
                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String,Object> params = new TreeMap<String, Object>();
                        params.put("token",loginUser.tk);
                        // Same rule as getPictureList: user_id is added only when ui differs from
                        // loginUser.ui.
                        if (ui!= loginUser.ui) {
                            params.put("user_id", ui);
                        }
                        return params;
                    }

                    @Override
                    public void doInBackground(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS){
                            // label_list is read into the shared field, and doInUI hands it to the
                            // adapter only on success; tags are not written to the cache here.
                            UserInfoActivity.this.tagInfoArrayList =response.listFrom(TagInfo.class,"label_list");
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS){
                            initTagList();
                        }else {
                            AppUtils.showMsgCenter(UserInfoActivity.this,response.getMsg());
                        }
                    }
                });
    }

    private void initCoverImage(){
        if (userAlbum != null){
            // Shows the photo count and the cover, with userinfo_head_img_bg as the placeholder,
            // and gives the album to the adapter. Cache, network and event paths all call this,
            // and a null album is ignored.
            photoNumTv.setText(userAlbum.getCur_count()+"");
            ImageCacheUtil.bindImage(this,headImageView, userAlbum.getCover_url(), "media", R.drawable.userinfo_head_img_bg);
            mUserInfoAdapter.setUserAlbum(userAlbum);
            mUserInfoAdapter.notifyDataSetChanged();
        }
    }

    private void initTagList() {
        // A null list, as before /label/user_labels answers, leaves the adapter's tags unchanged.
        if (tagInfoArrayList != null){
            mUserInfoAdapter.setTagInfos(tagInfoArrayList);
            mUserInfoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The running activity is reused for another user. Only a different ui triggers a reload;
        // the same ui keeps the screen as it is.
        int uid=intent.getIntExtra("ui", 0);
        if (ui!=uid){
            ui=uid;
            // Clearing the album makes refresData load it from the cache and the network instead
            // of reusing the previous user's. The new intent's userAlbum extra is not read.
            userAlbum=null;
            // The adapter's request id and the title are reset before refresData, so the old
            // user's name is not shown while the new data loads.
            mUserInfoAdapter.setRequestId(""+ui);
            titleText.setText("");
            refresData();
        }
    }

    private void initTitleView(){


    }

    private void initHeaderView(){
        // Inflated without a parent and added to the adapter as its header in initView.
        // initUserData and initCoverImage write to the views found here, and initListener makes
        // some of them clickable.
        mViewHeader = getLayoutInflater().inflate(R.layout.item_user_header_view, null);
        userlayout= (LinearLayout) mViewHeader.findViewById(R.id.user_layout);
        headImage= (CircularImage) mViewHeader.findViewById(R.id.head_image);
        headImage.setBorderWidth(AppUtils.dpToPx(3));
        usernameText= (TextView) mViewHeader.findViewById(R.id.nickname_text);
        contentText= (TextView) mViewHeader.findViewById(R.id.userinfo_content_text);
        sexImage= (ImageView) mViewHeader.findViewById(R.id.sex_image);
        headImageView= (ImageView) mViewHeader.findViewById(R.id.user_head_view);
        headImageIco= (ImageView) mViewHeader.findViewById(R.id.head_image_small_iv);
        photoNumTv= (TextView) mViewHeader.findViewById(R.id.user_photo_num_tv);
    }

    private void initView() {
        titleText= (TextView) findViewById(R.id.title_text);
        leftButton= (ImageButton) findViewById(R.id.left_button);
        rightButton= (CheckedTextView) findViewById(R.id.right_button);
        collectButton= (CheckedTextView) findViewById(R.id.collect_button);
        titleImage= (ImageView) findViewById(R.id.title_image);
        // Both title buttons start hidden; initUserData and initCollectData decide when they
        // appear.
        rightButton.setVisibility(View.GONE);
        collectButton.setVisibility(View.GONE);
        initHeaderView();
        mRecyclerView = (RecyclerView) findViewById(R.id.user_info_recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no list data. Each request and event later fills one part of it
        // and calls notifyDataSetChanged.
        mUserInfoAdapter=new UserInfoAdapter(this,null,loginUser);
        mUserInfoAdapter.setRequestId(""+ui);
        mRecyclerView.setAdapter(mUserInfoAdapter);
        // getScrollY later reads this header view's position through the layout manager.
        mUserInfoAdapter.addHeader(mViewHeader);
    }

    private void initUserData(User user) {
        // UserViewHelper fills the avatar, small icon, name and content views from the user and
        // the role UserUtil derives for it.
        titleText.setText(UserUtil.getUserName(user));
        new UserViewHelper(headImage,headImageIco,usernameText,contentText).initData(this,UserUtil.getUserRole(user),user);
        int gender = UserUtil.getUg(user);
        // Gender 0 shows the man icon, 1 the woman icon, and any other value hides the icon.
        if (gender == 0){
            sexImage.setVisibility(View.VISIBLE);
            sexImage.setImageResource(R.drawable.user_sex_man_ic);
        }else if(gender == 1){
            sexImage.setVisibility(View.VISIBLE);
            sexImage.setImageResource(R.drawable.user_sex_woman_ic);
        }else{
            sexImage.setVisibility(View.GONE);
        }
        // If ui differs and isf is 2, rightButton and collectButton are shown with rightButton
        // unchecked. If ui equals loginUser.ui, both are hidden. If isf is 1, both are shown with
        // rightButton checked. Any other isf, such as 3, leaves visibility as it was, so buttons
        // hidden since initView stay hidden.
        if (loginUser.ui != ui
                && UserUtil.getIsf(user)==2) {
            rightButton.setVisibility(View.VISIBLE);
            collectButton.setVisibility(View.VISIBLE);
            rightButton.setChecked(false);
        }else if (loginUser.ui == ui){
            rightButton.setVisibility(View.GONE);
            collectButton.setVisibility(View.GONE);

        }else if (UserUtil.getIsf(user)== 1){
            rightButton.setVisibility(View.VISIBLE);
            collectButton.setVisibility(View.VISIBLE);
            rightButton.setChecked(true);
        }
    }

    private void initListener() {
        View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves every clickable view and dispatches on the clicked view's
                // id.
                switch (v.getId()) {
                    case R.id.left_button:
                        finish();
                        break;
                    case R.id.collect_button:
                        doCollect();
                        break;
                    case R.id.head_image:
                        // When ui equals loginUser.ui the avatar opens MySettingActivity for a
                        // CODE_EDIT result. Otherwise it opens ImageActivity, which gets the url
                        // extra only when the user has a non-empty iu; without one it only logs
                        // and still opens.
                        if (ui == loginUser.ui){
                            Intent intent=new Intent(UserInfoActivity.this, MySettingActivity.class);
                            startActivityForResult(intent, Constants.CODE_EDIT);
                        }else {
                            Intent intent=new Intent(UserInfoActivity.this, ImageActivity.class);
                            if(user==null||TextUtils.isEmpty(user.iu)){
                                AppUtils.log("Ta没有设置头像");
                            }else {
                                intent.putExtra("url",user.iu);
                            }
                            startActivity(intent);
                            overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
                        }
                        break;
                    case R.id.right_button:
                        // isf 1 opens a one-to-one ChatActivity titled with fal, or un when fal is
                        // empty. Any other value opens FriendApplyActivity with the user's ui and
                        // un.
                        if (user.isf==1) {
                            Intent intent=new Intent(UserInfoActivity.this, ChatActivity.class);
                            intent.putExtra("to",user.ui+"");
                            intent.putExtra("name",TextUtils.isEmpty(user.fal)? user.un:user.fal);
                            intent.putExtra("type", 0);//单聊
                            startActivity(intent);
                        }else {
                            Intent intent=new Intent(UserInfoActivity.this, FriendApplyActivity.class);
                            intent.putExtra("ui", user.ui);
                            intent.putExtra("name", user.un);
                            startActivity(intent);
                        }
                        break;
                    case R.id.green_button:
                        if (user.isf==1) {
                            Intent intent=new Intent(UserInfoActivity.this, ChatActivity.class);
                            intent.putExtra("to",user.ui+"");
                            intent.putExtra("name", TextUtils.isEmpty(user.fal) ? user.un : user.fal);
                            intent.putExtra("type", 0);//单聊
                            startActivity(intent);
                        }else {
                            Intent intent=new Intent(UserInfoActivity.this, FriendApplyActivity.class);
                            intent.putExtra("ui", user.ui);
                            intent.putExtra("name", user.un);
                            startActivity(intent);
                        }
                        break;
                    // Sends ui and the current fal to FriendMarkActivity.
                    case R.id.mark_view:
                        Intent intent=new Intent(UserInfoActivity.this, FriendMarkActivity.class);
                        intent.putExtra("ui",user.ui);
                        intent.putExtra("name",user.fal);//好友备注
                        startActivity(intent);
                        break;
                    // Opens UserAlbumPicsActivity for this ui, passed as the userId extra.
                    case R.id.user_photo_num_tv:
                        Intent intent2=new Intent(UserInfoActivity.this,UserAlbumPicsActivity.class);
                        intent2.putExtra("userId",ui);
                        startActivity(intent2);
                        break;
                }
            }
        };
        // headImageView and photoNumTv live in the header inflated by initHeaderView, so initView
        // must have run before these listeners are set.
        collectButton.setOnClickListener(buttonOnClickListener);
        headImageView.setOnClickListener(buttonOnClickListener);
        headImage.setOnClickListener(buttonOnClickListener);
        leftButton.setOnClickListener(buttonOnClickListener);
        rightButton.setOnClickListener(buttonOnClickListener);
        photoNumTv.setOnClickListener(buttonOnClickListener);
        // isVisible remembers the last state, so the fade animations and icon swaps run once per
        // crossing of the threshold, not on every scroll event.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean isVisible;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // getScrollY returns the header's top, which is negative once the header moves up,
                // so its absolute value is the distance scrolled. For example, a top of -320 gives
                // y = 320.
                float y=Math.abs(getScrollY());
                getAlpha(y);
                final  boolean visible = isVisible(y);
                if (visible){
                    if (!isVisible){
                        isVisible =true;
                        // Crossing into the visible state fades the title image and text from 0 to
                        // 1 over 400 ms. 200 ms later it switches the collect, chat and back icons
                        // to their black variants. Leaving the state does the reverse and restores
                        // the white icons.
                        ObjectAnimator objectAnimator= ObjectAnimator.ofFloat(titleImage,"alpha",0f,1f);
                        objectAnimator.setDuration(400);
                        objectAnimator.start();
                        objectAnimator= ObjectAnimator.ofFloat(titleText,"alpha",0f,1f);
                        objectAnimator.setDuration(400);
                        objectAnimator.start();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                collectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.top_collect_black_btn,0,0,0);
                                rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.top_chat_black_btn,0,0,0);
                                leftButton.setImageResource(R.drawable.top_back_ic);
                            }
                        },200);
                    }
                }else {
                    if (isVisible){
                        isVisible =false;
                        ObjectAnimator objectAnimator= ObjectAnimator.ofFloat(titleImage,"alpha",1f,0f);
                        objectAnimator.setDuration(400);
                        objectAnimator.start();
                        objectAnimator= ObjectAnimator.ofFloat(titleText,"alpha",1f,0f);
                        objectAnimator.setDuration(400);
                        objectAnimator.start();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                collectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.top_collect_white_btn,0,0,0);
                                rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.top_chat_white_btn,0,0,0);
                                leftButton.setImageResource(R.drawable.user_info_back_ico);
                            }
                        },200);
                    }
                }

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    private void doCollect() {
        // The request toggles: state 1 sends 2 as the last argument, and any other state sends 1.
        // The button redraws when a matching CollectEvent reports the new state.
        if (collectStateInfo!= null){
            if (collectStateInfo.getState() ==1){
                ModelGetHelper modelGetHelper=new ModelGetHelper(this);
                modelGetHelper.doChangeCollect(loginUser.tk,1,""+ui,2);
            }else {
                ModelGetHelper modelGetHelper=new ModelGetHelper(this);
                modelGetHelper.doChangeCollect(loginUser.tk,1,""+ui,1);
            }
        }else {
            // Without a known state the click only shows a message and asks for the state again.
            AppUtils.showMsg(this,"获取收藏信息异常");
            getCollectInfo();
        }
    }

    /**
     * Reads the header's decorated top from the LinearLayoutManager. If the first visible position
     * is past 0 while top still reads 0, the header is taken as fully scrolled off and its height
     * is returned instead. onScrolled takes the absolute value, so the positive height and a
     * negative top both count as distance.
     */
    public int getScrollY() {
        int position;
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        //第一个可见view的位置
        position = layoutManager.findFirstVisibleItemPosition();
        //获取顶部,top 是一个负数
        int top = layoutManager.getDecoratedTop(mViewHeader);
        //top 恰好等于0 -- 顶部是一个固定高度的view
        if (top == 0 && position > 0) {
            // Example: a 600 px header with the list at position 3 and top 0 returns 600, which
            // keeps the title shown.
            top = mViewHeader.getHeight();
        }
        return top;
    }
    //为了titlebar 随着滚动冲dtp->ctp 透明度的变化
    //通过距离头像底部的实际除以需要滚动的总距离 获取alpha值
    public float getAlpha(float y){
        // alpha is y divided by the distance still left for the header: headImageView height minus
        // 30dp, the user layout and the title bar, capped at 1. Example with 30dp as 90 px: 900 −
        // 90 − 210 − 200 = 400, so y = 200 gives 0.5 and y = 500 gives 1.0. A header not yet
        // measured (height 0) yields 0.
        float alpha=0f;
        if (headImageView.getHeight()!=0) {
            alpha = y / (headImageView.getHeight() -AppUtils.dpToPx(30)-userlayout.getHeight() -titleView.getHeight());
            if (alpha>1.0){
                alpha=1.0f;
            }
        }
        return alpha;
    }
    //title 部分中的元素显示
    public boolean isVisible(float y){
        float alpha=0f;
        boolean visible=false;
        if (headImageView.getHeight()!=0) {
            // Uses the same ratio as getAlpha without the cap; the title counts as visible once
            // the ratio reaches 1. If the distance is zero, y > 0 gives an infinite ratio
            // (visible) and y = 0 gives NaN, which compares false.
            alpha = y / (headImageView.getHeight() -AppUtils.dpToPx(30)-userlayout.getHeight() -titleView.getHeight());
            visible =   alpha>=1.0?true:false;
        }
        return visible;
    }

    private void getUserInfo(final CachePolicy cachePolicy) {
        HttpHelper httpHelper = new HttpHelper(UserInfoActivity.this);
        httpHelper.post(Request.getRequset("/users/batch/"),
                cachePolicy, new AbstractHttpListener() {
                    // Set in doInBackground and read in doInUI; it stays null when the reply has
                    // no results.
                    User temUser;

                    @Override
                    public void doInBackground(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {

                            List<User> userList = response.listFrom(User.class, "results");
                            if (userList!=null&&userList.size()>0){
                                temUser=userList.get(0);
                                // A cached isf of 3 wins over a server value of 2, so the state
                                // set by a type 5 FriendEvent survives this refresh. Example:
                                // cache isf 3 and reply isf 2 give a saved user with isf 3.
                                if (user!=null&&user.isf==3
                                        &&temUser.isf==2){
                                    temUser.isf=user.isf;
                                }
                                // Network replies are cached and broadcast as UserEvent type 3.
                                // This activity receives its own event in onEventMainThread and
                                // redraws there.
                                if(!response.isCache()){
                                    ModelCacheUtil.getInstance().saveUser(temUser);
                                    AppBusEvent.UserEvent event = new AppBusEvent.UserEvent(3);
                                    event.user=temUser;
                                    EventBus.getDefault().post(event);
                                }
                            }
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            // Only cached replies are drawn here, because no event is posted for
                            // them.
                            if(response.isCache()){
                                user = temUser;
                                initUserData(user);
                            }
                        } else {
                            AppUtils.showMsgCenter(UserInfoActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        // uis carries the single ui as a string, and only the first result is
                        // used.
                        params.put("uis", ui + "");
                        return params;
                    }
                }
        );
    }

    private void getLeaderInfo(final CachePolicy cachePolicy) {
        HttpHelper httpHelper = new HttpHelper(UserInfoActivity.this);
        httpHelper.post(Request.getRequset("/bearcamp/leader/get"),
                cachePolicy, new AbstractHttpListener() {
                    // Set to null on failure. doInUI passes it to the adapter either way, so a
                    // failed request clears the leader part.
                    LeaderInfoBean leaderInfoBean;
                    @Override
                    public void doInBackground(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            // Successful network replies are cached through saveLeaderInfo; cached
                            // replies are only shown.
                            leaderInfoBean=response.modelFrom(LeaderInfoBean.class,"leader_info");
                            if (!response.isCache()){
                                ModelCacheUtil.getInstance().saveLeaderInfo(leaderInfoBean);
                            }
                        }else{
                            leaderInfoBean=null;
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        mUserInfoAdapter.setLeaderInfoBean(leaderInfoBean);
                        mUserInfoAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        params.put("leader_id", ui);
                        return params;
                    }
                }
        );
    }

    private void getYouji(final CachePolicy cachePolicy){
        HttpHelper httpHelper = new HttpHelper(UserInfoActivity.this);
        httpHelper.post(Request.getRequset("/youji/app/list_by_user"),
                cachePolicy, new AbstractHttpListener() {
                    List<Youji> list;
                    int listSize;

                    @Override
                    public void doInBackground(Request request, Response response) {
                        // Youji and feed requests accept any status at or above STATUS_SUCCESS,
                        // while the album, tag and user requests test for equality.
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            list = response.listFrom(Youji.class, "youji_list");
                        }
                        // A missing list becomes empty, so doInUI can call isEmpty and the adapter
                        // never receives a null youji list.
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        listSize = list.size();
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            //更新bean中的list和num
                            YoujiData youjiData=new YoujiData();
                            youjiData.setYoujiList(list);
                            // youji_count is read from the reply as the total, separate from the
                            // size of the returned list.
                            int youjiNum=response.modelFrom(Integer.class,"youji_count");
                            youjiData.setYoujiNum(youjiNum);
                            //通知adapter 更新youji
                            mUserInfoAdapter.setYoujiData(youjiData);
                            mUserInfoAdapter.notifyDataSetChanged();
                            //下面get comment 和 like
                            if (!list.isEmpty()){
                                // Comment and like counts are requested only when there is at
                                // least one youji, using the ids of this same list.
                                getYoujiCommentNum(list);
                                getYoujiLikeNum(list);
                            }
                        }else{
                            // On failure an empty list with count 0 replaces whatever the adapter
                            // held.
                            YoujiData youjiData=new YoujiData();
                            youjiData.setYoujiList(list);
                            youjiData.setYoujiNum(0);
                            mUserInfoAdapter.setYoujiData(youjiData);
                            mUserInfoAdapter.notifyDataSetChanged();
                        }
                    }
                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        params.put("user_id", ui + "");
                        return params;
                    }
                }
        );
    }

    private void getYoujiLikeNum(final List<Youji> list) {
        HttpHelper httpHelper = new HttpHelper(UserInfoActivity.this);
        httpHelper.post(Request.getRequset("/outing/like_sys/num_list"),
                CachePolicy.POLICY_NET_ONLY, new AbstractHttpListener() {
                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            //解析出点赞信息
                            List<LikeNumBean> likeNumBeanArrayList = response.listFrom(LikeNumBean.class, "num_list");
                            // This listener overrides only doInUI and getParams, so the counts are
                            // parsed here; a missing list becomes empty before it is added to the
                            // adapter.
                            if (likeNumBeanArrayList == null){
                                likeNumBeanArrayList=new ArrayList<>();
                            }
                            mUserInfoAdapter.addLikeNumBean(likeNumBeanArrayList);
                            mUserInfoAdapter.notifyDataSetChanged();
                        }else {
                            AppUtils.showMsgCenter(UserInfoActivity.this,response.getMsg());
                        }
                    }
                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        params.put("platform", "Android");
                        // titles is a JSON array of "youji_" plus each id; for example, ids 7 and
                        // 12 give ["youji_7","youji_12"]. getYoujiCommentNum builds the same list.
                        ArrayList<String> list2=new ArrayList<>();
                        for (Youji youji : list) {
                            list2.add("youji_"+youji.id);
                        }
                        params.put("titles", new Gson().toJson(list2));
                        return params;
                    }
                }
        );
    }

    private void getYoujiCommentNum(final List<Youji> list) {
        HttpHelper httpHelper = new HttpHelper(UserInfoActivity.this);
        httpHelper.post(Request.getRequset("/outing/comment/num_list"),
                CachePolicy.POLICY_NET_ONLY, new AbstractHttpListener() {
                    List<CommentNumBean> commentNumBeanList;
                    @Override
                    public void doInBackground(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            // Parsed here into the field that doInUI passes to addCommentBean; a
                            // null result becomes an empty list.
                            commentNumBeanList=response.listFrom(CommentNumBean.class,"num_list");
                            if(commentNumBeanList==null){
                                commentNumBeanList=new ArrayList<>();
                            }
                        }
                    }
                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            mUserInfoAdapter.addCommentBean(commentNumBeanList);
                            mUserInfoAdapter.notifyDataSetChanged();
                        }else {
                            AppUtils.showMsgCenter(UserInfoActivity.this,response.getMsg());
                        }
                    }
                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        params.put("platform", "Android");
                        ArrayList<String> list2=new ArrayList<>();
                        for (Youji youji : list) {
                            list2.add("youji_"+youji.id);
                        }
                        params.put("titles", new Gson().toJson(list2));
                        return params;
                    }
                }
        );
    }

    private void getFeeds(final CachePolicy cachePolicy) {
        HttpHelper httpHelper = new HttpHelper(UserInfoActivity.this);
        httpHelper.post(Request.getRequset("/feed/list_by_user"),
                cachePolicy, new AbstractHttpListener() {
                    List<Feed> list;

                    @Override
                    public void doInBackground(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            // Feeds are read from fsa, and a null result becomes empty so doInUI
                            // can test isEmpty.
                            list = response.listFrom(Feed.class, "fsa");
                        }
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        // feed_count is read only when the list has entries. An empty or failed
                        // reply stores the list with count 0.
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS && !list.isEmpty()) {
                            //更新bean中的list和num
                            int feedNum = response.modelFrom(Integer.class, "feed_count");
                            FeedData feedData = new FeedData();
                            feedData.setFeedList(list);
                            feedData.setFeedNum(feedNum);
                            mUserInfoAdapter.setFeedData(feedData);
                            mUserInfoAdapter.notifyDataSetChanged();
                        }else{
                            FeedData feedData=new FeedData();
                            feedData.setFeedList(list);
                            feedData.setFeedNum(0);
                            mUserInfoAdapter.setFeedData(feedData);
                            mUserInfoAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        params.put("user_id", ui + "");
                        return params;
                    }
                }
        );
    }

    protected void showDelDialog() {
        // The confirmation names the contact by fal, or un when fal is empty. Only the positive
        // button goes on to delFriend, and user must already be set.
        DialogImpl.getInstance().showDialog(this, null,
                "将联系人"+(TextUtils.isEmpty(user.fal) ? user.un:user.fal)+"删除，将同时删除与该联系人的聊天记录", new DialogCallBack() {

                    @Override
                    public void onClick(int buttonFlag) {
                        switch (buttonFlag){
                            case DialogInterface.BUTTON_POSITIVE:
                                delFriend();
                                break;
                        }
                    }
                });
    }

    private void delFriend() {
        HttpHelper httpHelper=new HttpHelper(this);
        // Unlike the other requests, this one passes a loading text and sends its parameters under
        // the names tk and ui.
        httpHelper.post(Request.getRequset("/friend/del"), "删除中...",
                new AbstractHttpListener() {
                    @Override
                    public void doInBackground(Request request, Response response) {
                        int status=response.getSuccess();
                        if (status>=Constants.STATUS_SUCCESS){
                            // On a status at or above success, the local chat conversation for ui
                            // is deleted, and the true argument removes its messages too.
                            EMClient.getInstance().chatManager().deleteConversation(
                                    ui+"", true);
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess()== Constants.STATUS_SUCCESS){
                            // If user was never loaded, a bare User carrying only ui is built, so
                            // FriendEvent type 2 receivers still know which friend was removed.
                            // EMConversationEvent is posted too, and then the screen closes.
                            User delUser=UserInfoActivity.this.user;
                            if (delUser==null){
                                delUser=new User();
                                delUser.ui=UserInfoActivity.this.ui;
                            }
                            EventBus.getDefault().post(new AppBusEvent.EMConversationEvent());
                            EventBus.getDefault().post(new AppBusEvent.FriendEvent(2,delUser));
                            finish();
                        }else {
                            AppUtils.showMsgCenter(UserInfoActivity.this,response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String,Object> params=new TreeMap<>();
                        params.put("tk",loginUser.tk);
                        params.put("ui",ui);
                        return params;
                    }
                });
    }

    @Override
    protected View getLoadingTargetView() {
        // root_layout is returned to BaseActionBarActivity as the loading target view.
        return findViewById(R.id.root_layout);
    }

    public void onEventMainThread(AppBusEvent.UserEvent event){
        // Type 3 applies only when event.user carries this ui. Types 4 and 5 replace the album and
        // the tags without an id check. Type 6 reloads the login user from SharePrefUtil and
        // closes the screen when no token remains.
        if (event.type==3&&event.user!=null&&ui==event.user.ui){
            user=event.user;
            initUserData(user);
        }else if (event.type==4){
            userAlbum=event.userAlbum;
            initCoverImage();
        }else if (event.type==5){
            tagInfoArrayList=event.tagInfoList;
            initTagList();
        }else if (event.type==6){
            loginUser= SharePrefUtil.getInstance().getLoginUser();
            refreshLoginView();
        }
    }
    private void refreshLoginView(){
        // Every request reads loginUser.tk, so a null login user or an empty token finishes the
        // activity.
        if (loginUser == null || TextUtils.isEmpty(loginUser.tk)){
            finish();
        }
    }

    public void onEventMainThread(AppBusEvent.FriendEvent event){
        // Type 5 for this user sets isf to 3 and redraws. Type 8 copies fal only, without a redraw.
        if (event.type==5&&event.ui==user.ui){
            // getUserInfo keeps this value of 3 when a later server reply returns 2, so the change
            // is not undone by a refresh.
            user.isf=3;
            initUserData(user);
        }else if (event.type==8){
            user.fal=event.user.fal;
        }
    }

    public void onEventMainThread(AppBusEvent.YouJiEvent event){
        //更新mUserInfoAdapter中youjiData内容
        if(event.getType()==0){
            // indexOf finds the first entry equal to the event's youji. Type 0 replaces it in
            // place, type 2 fetches the whole list again from the network, and type 3 removes it.
            // No match, or no youji data yet, does nothing.
            if (mUserInfoAdapter.getYoujiData()!=null) {
                int position=mUserInfoAdapter.getYoujiData().getYoujiList().indexOf(event.getYouji());
                if (position>=0){
                    mUserInfoAdapter.getYoujiData().getYoujiList().set(position,event.getYouji());
                    mUserInfoAdapter.notifyDataSetChanged();
                }
            }
        }else if(event.getType()==2){
            //重新获取youji
            getYouji(CachePolicy.POLICY_NET_ONLY);
        }else if(event.getType()==3){
            if (mUserInfoAdapter.getYoujiData()!=null){
                int position=mUserInfoAdapter.getYoujiData().getYoujiList().indexOf(event.getYouji());
                if (position>=0){
                    mUserInfoAdapter.getYoujiData().getYoujiList().remove(position);
                    mUserInfoAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void onEventMainThread(AppBusEvent.CommentNumEvent event){
        // Replaces the matching comment-count entry in the adapter's list; an entry that is not
        // found leaves the adapter untouched.
        int position=mUserInfoAdapter.getCommentNumBeanArrayList().indexOf(event.getCommentNumBean());
        if (position>=0){
            mUserInfoAdapter.getCommentNumBeanArrayList().set(position,event.getCommentNumBean());
            mUserInfoAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(AppBusEvent.FeedFragmentEvent ffe){
        switch (ffe.type){
            case 2:
                // Each case finds the event's feed in the adapter's list by equality: type 2
                // copies cs, type 4 copies li and type 6 removes the entry. The handler returns
                // early when there is no feed data or no feed in the event.
                if (mUserInfoAdapter.getFeedData()==null||ffe.feed==null)
                    return;
                int index= mUserInfoAdapter.getFeedData().getFeedList().indexOf(ffe.feed);
                if (index>-1){
                    Feed feed=mUserInfoAdapter.getFeedData().getFeedList().get(index);
                    feed.cs=ffe.cs;
                    mUserInfoAdapter.notifyDataSetChanged();

                }
                break;
            case 4:
                if (mUserInfoAdapter.getFeedData()==null||ffe.feed==null)
                    return;
                int index2= mUserInfoAdapter.getFeedData().getFeedList().indexOf(ffe.feed);
                if (index2>-1){
                    Feed feed=mUserInfoAdapter.getFeedData().getFeedList().get(index2);
                    feed.li=ffe.li;
                    mUserInfoAdapter.notifyDataSetChanged();
                }
                break;
            case 6:
                if (mUserInfoAdapter.getFeedData()==null||ffe.feed==null)
                    return;
                int index3= mUserInfoAdapter.getFeedData().getFeedList().indexOf(ffe.feed);
                if (index3>-1){
                    mUserInfoAdapter.getFeedData().getFeedList().remove(index3);
                    mUserInfoAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    public void onEventMainThread(AppBusEvent.LikeNumEvent event){
        // Replaces the matching like-count entry in place; no match leaves the adapter unchanged.
        int position=mUserInfoAdapter.getLikeBeanArrayList().indexOf(event.getLikeNumBean());
        if (position>=0){
            mUserInfoAdapter.getLikeBeanArrayList().set(position,event.getLikeNumBean());
            mUserInfoAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(AppBusEvent.CollectEvent event){
        // Reacts only to type 1 events whose id equals the ui string, the same pair getCollectInfo
        // sends. Without a known state it asks again; otherwise it adopts the event's change type
        // as the new state. Example: a change type of 2 leaves the button unchecked.
        if (1==event.getCollectInfo().getType()&& TextUtils.equals(event.getCollectInfo().getId(),""+ui)){
            if (collectStateInfo == null){
                getCollectInfo();
            }else {
                collectStateInfo.setState(event.getChangType());
                initCollectData();
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so a destroyed activity stops receiving events.
        EventBus.getDefault().unregister(this);
    }
}
