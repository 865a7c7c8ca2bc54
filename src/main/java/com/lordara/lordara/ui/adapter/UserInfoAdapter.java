/*
 * Builds a profile screen as a RecyclerView of three or four section rows: a blurred-cover tag
 * header, a leader row present only when leaderInfoBean is set, then horizontal lists of Youji and
 * Feed items. The outer adapter keeps each section's data in fields set by the caller, and each
 * bind copies that data into the nested adapter of the matching holder, so a setter takes effect
 * at the next bind. Like and comment beans reach Youji items only through that copy, where they
 * are matched to an item by the title "youji_" plus its id. Youji likes change local state only
 * after the server answers. Feed likes update the row first and use the isLiking and overLike
 * flags to serialise requests.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.CommentNumBean;
import com.lordara.lordara.bean.FeedData;
import com.lordara.lordara.bean.LeaderInfoBean;
import com.lordara.lordara.bean.LikeNumBean;
import com.lordara.lordara.bean.TagInfo;
import com.lordara.lordara.bean.UserAlbum;
import com.lordara.lordara.bean.YoujiData;
import com.lordara.lordara.bean.YoujiImageInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.LikeUser;
import com.lordara.lordara.model.User;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.feed.FeedInfoActivity;
import com.lordara.lordara.ui.feed.FeedListActivity;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.ui.teacher.BearTeacherCourseCardActivity;
import com.lordara.lordara.ui.teacher.BearTeacherRecordActivity;
import com.lordara.lordara.ui.user.UserAddTagActivity;
import com.lordara.lordara.ui.youji.YoujiInfoActivity;
import com.lordara.lordara.ui.youji.YoujiListActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.FastBlurUtil;
import com.lordara.lordara.view.KeywordsFlow;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Raw base type: the section rows are not read from the list passed to super; the row count and
 * row types come only from getChildItemCount and getChildItemViewType.
 */
public class UserInfoAdapter extends SimpleRecyclerViewBaseAdapter {

    /**
     * These values serve as view types and as the case labels in onCreateChildViewHolder and
     * onBindChildViewHolder. They are not positions; the order of rows on screen is fixed by
     * getChildItemViewType.
     */
    public static final int USER_YOUJI_TYPE = 0;
    public static final int USER_FEED_TYPE = 1;
    public static final int USER_LEADER_TYPE = 2;
    public static final int USER_TAG_TYPE = 3;

    private YoujiData youjiData;
    private FeedData feedData;
    /**
     * Rewritten on every getChildItemCount call and read only inside that method.
     */
    private int itemNum;
    /**
     * Id of the profile being shown, kept as text. It is passed to the list screens and to the
     * leader web page, and it is parsed with Integer.valueOf for the tag row, so a non-empty value
     * must be a decimal integer.
     */
    private String requestId;
    private LeaderInfoBean leaderInfoBean;
    /**
     * Handed to both nested adapters. Its tk is sent with Youji like requests, and its ui decides
     * whether a Feed like is removed.
     */
    private User loginUser;
    /**
     * Filled by the caller through addLikeNumBean and addCommentBean, then copied into the Youji
     * row's inner adapter on each bind. The bean objects themselves are shared, not cloned, so
     * count changes made by an item holder are visible here too.
     */
    private ArrayList<LikeNumBean> likeBeanArrayList = new ArrayList<>();
    private ArrayList<CommentNumBean> commentNumBeanArrayList = new ArrayList<>();
    private UserAlbum userAlbum;
    /**
     * Starts empty so the tag row can iterate it before setTagInfos is ever called.
     */
    private ArrayList<TagInfo> tagInfos;

    public UserInfoAdapter(Activity context, List list, User loginUser) {
        super(context, list);
        this.loginUser = loginUser;
        tagInfos = new ArrayList<>();
    }

    /**
     * Copies the tags into a new list. The tag holder compares list references, so it sees a new
     * object and rebuilds its keywords on the next bind. A null argument keeps the previous tags.
     */
    public void setTagInfos(List<TagInfo> tagInfos) {
        if (tagInfos != null) {
            this.tagInfos = new ArrayList<>();
            this.tagInfos.addAll(tagInfos);
        }
    }

    /**
     * Both getters return the live lists, not copies, so a caller's changes are picked up by the
     * next bind.
     */
    public ArrayList<CommentNumBean> getCommentNumBeanArrayList() {
        return commentNumBeanArrayList;
    }

    public ArrayList<LikeNumBean> getLikeBeanArrayList() {
        return likeBeanArrayList;
    }

    /**
     * Clears only the like and comment beans; section data and tags stay. Because the add methods
     * append, a reload without this would hold each bean twice, and lookups would then return the
     * first match.
     */
    public void clearData() {
        likeBeanArrayList.clear();
        commentNumBeanArrayList.clear();
    }

    /**
     * Appends to the existing beans. A null argument throws NullPointerException from addAll.
     */
    public void addLikeNumBean(List<LikeNumBean> likeBeanArrayList) {
        this.likeBeanArrayList.addAll(likeBeanArrayList);
    }

    public void addCommentBean(List<CommentNumBean> commentNumBeanArrayList) {
        this.commentNumBeanArrayList.addAll(commentNumBeanArrayList);
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * The anonymous click listeners read this field when tapped, so a change shows up on the next
     * tap even without a rebind.
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public FeedData getFeedData() {
        return feedData;
    }

    public void setFeedData(FeedData feedData) {
        this.feedData = feedData;
    }

    public YoujiData getYoujiData() {
        return youjiData;
    }

    public void setYoujiData(YoujiData youjiData) {
        this.youjiData = youjiData;
    }

    public LeaderInfoBean getLeaderInfoBean() {
        return leaderInfoBean;
    }

    /**
     * Switching between null and non-null changes the row count from 4 to 3 or back. The Youji and
     * Feed rows then shift by one position.
     */
    public void setLeaderInfoBean(LeaderInfoBean leaderInfoBean) {
        this.leaderInfoBean = leaderInfoBean;
    }

    /**
     * The tag holder compares albums by reference, so a new object reloads the cover even when its
     * URL is unchanged.
     */
    public void setUserAlbum(UserAlbum userAlbum) {
        this.userAlbum = userAlbum;
    }

    /**
     * Four rows when a leader bean is set, three otherwise. For example, a null leaderInfoBean
     * gives 4 - 1 = 3, and the leader row is the one dropped.
     */
    @Override
    public int getChildItemCount() {
        itemNum = 4;
        if (leaderInfoBean == null) {
            itemNum--;
        }
        return itemNum;
    }

    @Override
    public int getChildItemViewType(int position) {
        // Rows appear in the order tag, leader (only when present), Youji, Feed. With three rows,
        // position 1 maps to the Youji type instead of the leader type. For any other position the
        // type stays -1.
        int type = -1;
        int num = getChildItemCount();
        if (num == 4) {
            switch (position) {
                case 0:
                    type = USER_TAG_TYPE;
                    break;
                case 1:
                    type = USER_LEADER_TYPE;
                    break;
                case 2:
                    type = USER_YOUJI_TYPE;
                    break;
                case 3:
                    type = USER_FEED_TYPE;
                    break;
            }
        } else if (num == 3) {
            switch (position) {
                case 0:
                    type = USER_TAG_TYPE;
                    break;
                case 1:
                    type = USER_YOUJI_TYPE;
                    break;
                case 2:
                    type = USER_FEED_TYPE;
                    break;
            }
        }

        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        // Each view is inflated with a null parent, so the inflater applies no layout params from
        // the item roots. The Youji and Feed rows share one layout and differ only in their holder
        // class.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case USER_YOUJI_TYPE:
                viewHolder = new UserInfoYoujiViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_userinfo_feed_view, null));
                break;
            case USER_FEED_TYPE:
                viewHolder = new UserInfoFeedViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_userinfo_feed_view, null));
                break;
            case USER_LEADER_TYPE:
                viewHolder = new UserInfoLeaderViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_userinfo_teacher_view, null));
                break;
            case USER_TAG_TYPE:
                viewHolder = new UserTagViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_userinfo_tagview, null));
                break;
        }
        return viewHolder;
    }

    @Override
    protected void onBindChildViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the position rather than read from the holder, so it follows
        // the current leaderInfoBean. The casts below assume the holder was created for that same
        // type.
        int itemType = getChildItemViewType(position);
        switch (itemType) {
            case USER_YOUJI_TYPE:
                UserInfoYoujiViewHolder userInfoYoujiViewHolder = (UserInfoYoujiViewHolder) holder;
                // The nested adapter is created once per holder; later binds reuse it and only
                // replace its data.
                if (userInfoYoujiViewHolder.userInfoYoujiAdapter == null) {
                    userInfoYoujiViewHolder.bindAdapter(mActivity, loginUser);
                }
                // Beans are cleared and copied again before setData, so the inner lookups see the
                // outer lists as they are now, not as they were at the last bind.
                userInfoYoujiViewHolder.userInfoYoujiAdapter.clearData();
                userInfoYoujiViewHolder.userInfoYoujiAdapter.addCommentBean(commentNumBeanArrayList);
                userInfoYoujiViewHolder.userInfoYoujiAdapter.addLikeNumBean(likeBeanArrayList);
                userInfoYoujiViewHolder.typeNameTv.setText("我的文章");
                // No data and an empty list are handled alike: the empty text is shown. When
                // youjiData is set, getYoujiList must not return null, since isEmpty is called on
                // it.
                if (youjiData == null || youjiData.getYoujiList().isEmpty()) {
                    userInfoYoujiViewHolder.emptyTv.setVisibility(View.VISIBLE);
                    userInfoYoujiViewHolder.emptyTv.setText("Ta貌似还没发布！");
                    userInfoYoujiViewHolder.userInfoYoujiAdapter.setData(null);
                } else {
                    userInfoYoujiViewHolder.emptyTv.setVisibility(View.GONE);
                    userInfoYoujiViewHolder.userInfoYoujiAdapter.setData(youjiData.getYoujiList());
                }
                // Unlike the Feed row, this listener is set in both branches, so the row opens the
                // list screen even when it is empty. The listener reads requestId from the outer
                // field at tap time and passes intentTag 1.
                userInfoYoujiViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, YoujiListActivity.class);
                        intent.putExtra("intentTag", 1);
                        intent.putExtra("requestId", requestId);
                        mActivity.startActivity(intent);
                    }
                });
                break;
            case USER_FEED_TYPE:
                UserInfoFeedViewHolder userInfoFeedViewHolder = (UserInfoFeedViewHolder) holder;
                if (userInfoFeedViewHolder.userInfoFeedAdapter == null) {
                    userInfoFeedViewHolder.bindAdapter(mActivity, loginUser);
                }
                userInfoFeedViewHolder.typeNameTv.setText("圈子");
                // When the list is empty, the arrow is hidden and the click listener removed, so
                // the row does nothing on tap. Both are restored in the other branch, because a
                // recycled holder may still carry the earlier state.
                if (feedData == null || feedData.getFeedList().isEmpty()) {
                    userInfoFeedViewHolder.emptyTv.setVisibility(View.VISIBLE);
                    userInfoFeedViewHolder.emptyTv.setText("Ta的圈子还在构思~");
                    userInfoFeedViewHolder.userInfoFeedAdapter.setData(null);
                    userInfoFeedViewHolder.itemView.findViewById(R.id.item_userinfo_typenum_arrow_iv).setVisibility(View.INVISIBLE);
                    userInfoFeedViewHolder.itemView.setOnClickListener(null);
                } else {
                    userInfoFeedViewHolder.itemView.findViewById(R.id.item_userinfo_typenum_arrow_iv).setVisibility(View.VISIBLE);
                    userInfoFeedViewHolder.emptyTv.setVisibility(View.GONE);
                    userInfoFeedViewHolder.userInfoFeedAdapter.setData(feedData.getFeedList());
                    userInfoFeedViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mActivity, FeedListActivity.class);
                            intent.putExtra("requestId", requestId);
                            mActivity.startActivity(intent);
                        }
                    });
                }
                break;
            case USER_LEADER_TYPE:
                UserInfoLeaderViewHolder userInfoLeaderViewHolder = (UserInfoLeaderViewHolder) holder;
                // The three listeners read leaderInfoBean and requestId when tapped. This case is
                // reached only when getChildItemCount returned 4, so leaderInfoBean was non-null
                // at bind time.
                userInfoLeaderViewHolder.typeNameTv.setText("贝尔教官");
                userInfoLeaderViewHolder.teacherCrad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, BearTeacherCourseCardActivity.class);
                        intent.putExtra("leaderInfo", leaderInfoBean);
                        mActivity.startActivity(intent);
                    }
                });

                userInfoLeaderViewHolder.teacherRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, BearTeacherRecordActivity.class);
                        intent.putExtra("leaderInfo", leaderInfoBean);
                        mActivity.startActivity(intent);
                    }
                });

                userInfoLeaderViewHolder.teacherBear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
                        intent.putExtra("title", "贝尔课程");
                        intent.putExtra("share", false);
                        // The web page gets requestId as its id parameter. A TreeMap keeps the
                        // parameters in key order.
                        TreeMap<String, String> treeMap = new TreeMap<>();
                        treeMap.put("id", requestId);
                        String url = HttpHelper.createGetUrl("/lordara-h5/web-leader-course-list/leader-bear-lesson-list.html", treeMap);
                        intent.putExtra("url", url);
                        mActivity.startActivity(intent);
                    }
                });
                break;
            case USER_TAG_TYPE:
                UserTagViewHolder userTagViewHolder = (UserTagViewHolder) holder;
                // bindUserInfo runs only when requestId is non-empty, since Integer.valueOf throws
                // on empty text. A non-numeric id still throws NumberFormatException.
                if(!TextUtils.isEmpty(requestId)) {
                    userTagViewHolder.bindUserInfo(Integer.valueOf(requestId));
                }
                // Called on every bind; the holder itself skips the cover reload and the keyword
                // rebuild when the album and tag list are unchanged.
                userTagViewHolder.bindData(mActivity,userAlbum,tagInfos);

                break;

        }
    }

    /**
     * Keeps the last album, tag list and user id it was bound with. It compares them by reference
     * or value so a rebind with the same data does not reload the cover or rebuild the keyword
     * flow.
     */
    static class UserTagViewHolder extends RecyclerView.ViewHolder {
        private ImageView bgImageView;                  //模糊图片
        private KeywordsFlow keywordsFlow;              //标签控件
        private UserAlbum userAlbum;                    //用户图片
        private Context context;                        //发起人的上下文
        private ArrayList<TagInfo> userTagList;         //标签
        /**
         * Defaults to 0. bindUserInfo acts only when the id differs, so a first call with 0 leaves
         * the add-tag image in KeywordsFlow's default state.
         */
        public  int userId;                             //用户Id
        private TextView hintText;

        public UserTagViewHolder(View itemView) {
            super(itemView);
            bgImageView = (ImageView) itemView.findViewById(R.id.item_usertag_imageview);
            // Sizes are set through the existing LayoutParams before the first layout. The cover
            // spans the screen width, and the flow height is width / 1.875; for example, a 1080 px
            // screen gives 576 px.
            bgImageView.getLayoutParams().width = AppUtils.getScreenWidth();
            keywordsFlow = (KeywordsFlow) itemView.findViewById(R.id.item_usertag_flow);
            hintText = (TextView) itemView.findViewById(R.id.user_info_tag_text);
            keywordsFlow.getLayoutParams().height = (int) (AppUtils.getScreenWidth() / 1.875);
            keywordsFlow.setDuration(800L);
        }


        /**
         * Shows the add-tag image only when the id equals the logged-in user's ui, that is, when
         * the profile is the viewer's own. Nothing happens when the id is the same as at the last
         * bind.
         */
        public void bindUserInfo(int userId){
            if(this.userId != userId){
                this.userId = userId;
                if(SharePrefUtil.getInstance().getLoginUser().ui == userId){
                    keywordsFlow.setShowAddTagImage(true);
                }else{
                    keywordsFlow.setShowAddTagImage(false);
                }
            }
        }

        /**
         * Holds the last go2Show result. While it is false, bindData rebuilds the keywords even
         * for the same list reference, so an unsuccessful show is retried on the next bind.
         */
        boolean result;
        /**
         * 用户个人标签
         */
        public void bindData(final Context context, final UserAlbum userAlbum, ArrayList<TagInfo> userTagList) {
            this.context = context;
            // A null album or an empty cover URL loads the bundled background drawable at 200 by
            // 200 and passes it to FastBlurUtil.doBlur with 20.
            if (userAlbum == null || TextUtils.isEmpty(userAlbum.getCover_url())) {
                // The album is stored before the asynchronous load starts, so the callback can
                // compare against it.
                this.userAlbum = userAlbum;
                //如果图片URL为空，默认背景
                ImageCacheUtil.bindImage(context,
                        new SimpleTarget<GlideBitmapDrawable>() {
                            @Override
                            public void onResourceReady(GlideBitmapDrawable resource, GlideAnimation<? super GlideBitmapDrawable> glideAnimation) {
                                Bitmap bitmap = resource.getBitmap();
                                //设置图片
                                if (bitmap != null && (UserTagViewHolder.this.userAlbum == null || TextUtils.isEmpty(UserTagViewHolder.this.userAlbum.getCover_url()))) {
                                    bgImageView.setImageBitmap(FastBlurUtil.doBlur(bitmap, 20, true));
                                }
                            }
                        }, Integer.valueOf(R.drawable.userinfo_head_img_bg), 200, 200);
            } else {
                // Reference comparison: rebinding with the same album object skips the reload,
                // while an equal album in a new object loads again.
                if (userAlbum != this.userAlbum) {
                    this.userAlbum = userAlbum;
                    //如果存在图片，则模糊图片
                    String type = "small";
                    // Screens wider than 1024 px request the "media" size and blur with 10 instead
                    // of 20. For example, 1080 px gives "media" and 10, while 720 px gives "small"
                    // and 20.
                    if (AppUtils.getScreenWidth() > 1024) {
                        type = "media";
                    }
                    ImageCacheUtil.bindImage(context, userAlbum.getCover_url(), type, R.drawable.userinfo_head_img_bg, new SimpleTarget<GlideBitmapDrawable>() {
                        @Override
                        public void onResourceReady(GlideBitmapDrawable resource, GlideAnimation<? super GlideBitmapDrawable> glideAnimation) {
                            Bitmap bitmap = resource.getBitmap();
                            //设置图片
                            if (bitmap != null && userAlbum == UserTagViewHolder.this.userAlbum) {
                                int size = 20;
                                if (AppUtils.getScreenWidth() > 1024) {
                                    size = 10;
                                }
                                bgImageView.setImageBitmap(FastBlurUtil.doBlur(bitmap, size, true));
                            }
                        }
                    });
                }
            }
            // A rebuild runs when a different list object arrives or the last show did not
            // succeed. userTagList must be non-null here, because size() is called on it; the
            // outer adapter never passes null.
            if (userTagList != this.userTagList || !result) {
                this.userTagList = userTagList;
                keywordsFlow.rubKeywords();
                // The listener reads the holder's album when clicked, so it passes whatever cover
                // URL is current at that moment, or none when the album is null.
                keywordsFlow.setShowAddTagImageOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent1 = new Intent(context, UserAddTagActivity.class);
                        if (UserTagViewHolder.this.userAlbum != null) {
                            intent1.putExtra("cover_url",UserTagViewHolder.this.userAlbum.getCover_url());
                        }
                        context.startActivity(intent1);
                    }
                });
                for (int i = 0; i < userTagList.size(); i++) {
                    TagInfo tagInfo = userTagList.get(i);
                    // Only tags whose type is 1 become keywords; null entries and other types are
                    // skipped. The hint text is shown when the flow then reports no keywords.
                    if (tagInfo != null && tagInfo.getType() == 1) {
                        String key = tagInfo.getText();
                        keywordsFlow.feedKeyword(key);
                    }
                }
                if(keywordsFlow.getKeywords().isEmpty()){
                    hintText.setVisibility(View.VISIBLE);
                }else{
                    hintText.setVisibility(View.GONE);
                }
                result = keywordsFlow.go2Show(1);
            }
        }
    }

    /**
     * Only looks up the views; the click listeners are attached in the outer onBindChildViewHolder
     * on each bind.
     */
    static class UserInfoLeaderViewHolder extends RecyclerView.ViewHolder {
        public View typeView;
        public TextView typeNameTv;
        public ImageView teacherCrad;
        public ImageView teacherRecord;
        public ImageView teacherBear;

        public UserInfoLeaderViewHolder(View view) {
            super(view);
            typeView = view.findViewById(R.id.item_userinfo_title_view);
            typeNameTv = (TextView) view.findViewById(R.id.item_userinfo_typename_tv);
            teacherCrad = (ImageView) view.findViewById(R.id.userinfo_teacher_crad_iv);
            teacherRecord = (ImageView) view.findViewById(R.id.userinfo_teacher_record_iv);
            teacherBear = (ImageView) view.findViewById(R.id.userinfo_teacher_bear_iv);
        }
    }

    /**
     * Holds a nested horizontal list. Its adapter stays null until bindAdapter runs on the first
     * bind.
     */
    static class UserInfoYoujiViewHolder extends RecyclerView.ViewHolder {
        public View typeView;
        public TextView typeNameTv;
        public RecyclerView recyclerView;
        public UserInfoYoujiAdapter userInfoYoujiAdapter;
        public TextView emptyTv;

        public UserInfoYoujiViewHolder(View view) {
            super(view);
            typeView = view.findViewById(R.id.item_userinfo_title_view);
            typeNameTv = (TextView) view.findViewById(R.id.item_userinfo_typename_tv);
            recyclerView = (RecyclerView) view.findViewById(R.id.item_userinfo_recyclerview);
            emptyTv = (TextView) view.findViewById(R.id.item_userinfo_recyclerview_empty);
        }

        /**
         * Creates the adapter over an empty list with a horizontal LinearLayoutManager. An item
         * tap opens the detail screen with the entry at that position, read from the adapter's
         * list at tap time so it matches what setData last supplied.
         */
        public void bindAdapter(final Activity activity, User loginUser) {
            userInfoYoujiAdapter = new UserInfoYoujiAdapter(activity, new ArrayList<Youji>(), loginUser);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(linearLayoutManager);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            userInfoYoujiAdapter.setOnItemClickLitener(new SimpleRecyclerViewBaseAdapter.OnItemClickLitener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(activity, YoujiInfoActivity.class);
                    intent.putExtra("youji", userInfoYoujiAdapter.list.get(position));
                    activity.startActivity(intent);
                }
            });
            recyclerView.setAdapter(userInfoYoujiAdapter);
        }
    }

    static class UserInfoFeedViewHolder extends RecyclerView.ViewHolder {
        public View typeView;
        public TextView typeNameTv;
        public RecyclerView recyclerView;
        public UserInfoFeedAdapter userInfoFeedAdapter;
        public TextView emptyTv;

        public UserInfoFeedViewHolder(View view) {
            super(view);
            typeView = view.findViewById(R.id.item_userinfo_title_view);
            typeNameTv = (TextView) view.findViewById(R.id.item_userinfo_typename_tv);
            recyclerView = (RecyclerView) view.findViewById(R.id.item_userinfo_recyclerview);
            emptyTv = (TextView) view.findViewById(R.id.item_userinfo_recyclerview_empty);
        }

        /**
         * Built the same way as the Youji holder; the detail intent here also carries the tapped
         * position.
         */
        public void bindAdapter(final Activity activity, User loginUser) {
            userInfoFeedAdapter = new UserInfoFeedAdapter(activity, new ArrayList<Feed>(), loginUser);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(linearLayoutManager);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            userInfoFeedAdapter.setOnItemClickLitener(new SimpleRecyclerViewBaseAdapter.OnItemClickLitener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(activity, FeedInfoActivity.class);
                    intent.putExtra("feed", userInfoFeedAdapter.list.get(position));
                    intent.putExtra("position", position);
                    activity.startActivity(intent);
                }
            });
            recyclerView.setAdapter(userInfoFeedAdapter);
        }
    }

    /**
     * Keeps its own lists of like and comment beans, refilled by the outer adapter on each bind,
     * and hands each item the beans whose title matches it.
     */
    static class UserInfoYoujiAdapter extends SimpleRecyclerViewBaseAdapter<Youji, UserInfoYoujiItemViewHolder> {
        private User loginUser;

        private ArrayList<LikeNumBean> likeBeanArrayList = new ArrayList<>();
        private ArrayList<CommentNumBean> commentNumBeanArrayList = new ArrayList<>();

        public UserInfoYoujiAdapter(Activity context, List<Youji> list, User loginUser) {
            super(context, list);
            this.loginUser = loginUser;
        }

        public void clearData() {
            likeBeanArrayList.clear();
            commentNumBeanArrayList.clear();
        }

        public void addLikeNumBean(List<LikeNumBean> likeBeanArrayList) {
            this.likeBeanArrayList.addAll(likeBeanArrayList);
        }

        public void addCommentBean(List<CommentNumBean> commentNumBeanArrayList) {
            this.commentNumBeanArrayList.addAll(commentNumBeanArrayList);
        }

        @Override
        protected void onBindChildViewHolder(UserInfoYoujiItemViewHolder holder, int position) {
            // Both lookups run on every bind. With n items and m beans, the fallback scan can cost
            // up to m checks per item.
            Youji youji = list.get(position);
            holder.bindData(mActivity, youji, loginUser, getLikeNumBean(position), getCommentNumBean(position), position);
        }

        /**
         * First tries the bean at the same index, which hits at once when the beans are in item
         * order; otherwise it scans for the title "youji_" + id. For example, item 2 with id 57
         * checks index 2 for "youji_57", then every bean. Returns null when none matches.
         */
        private CommentNumBean getCommentNumBean(int position) {
            Youji youji = list.get(position);
            CommentNumBean commentNumBean = null;
            if (position < commentNumBeanArrayList.size() && TextUtils.equals("youji_" + youji.id, commentNumBeanArrayList.get(position).getTitle())) {
                commentNumBean = commentNumBeanArrayList.get(position);
            } else {
                for (CommentNumBean temCommentNumBean : commentNumBeanArrayList) {
                    if (TextUtils.equals("youji_" + youji.id, temCommentNumBean.getTitle())) {
                        commentNumBean = temCommentNumBean;
                        break;
                    }
                }
            }
            return commentNumBean;
        }

        private LikeNumBean getLikeNumBean(int position) {
            Youji youji = list.get(position);
            LikeNumBean likeNumBean = null;
            // A null item returns null instead of building a title from it.
            if (youji == null || likeBeanArrayList == null) {
                return likeNumBean;
            }
            if (position < likeBeanArrayList.size() && TextUtils.equals("youji_" + youji.id, likeBeanArrayList.get(position).getTitle())) {
                likeNumBean = likeBeanArrayList.get(position);
            } else {
                for (LikeNumBean temLikeNumBean : likeBeanArrayList) {
                    if (TextUtils.equals("youji_" + youji.id, temLikeNumBean.getTitle())) {
                        likeNumBean = temLikeNumBean;
                        break;
                    }
                }
            }
            return likeNumBean;
        }

        @Override
        public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            UserInfoYoujiItemViewHolder userInfoYoujiItemViewHolder = new UserInfoYoujiItemViewHolder(mActivity.getLayoutInflater().inflate(R.layout.item_userinfo_youji_item_view, null));
            return userInfoYoujiItemViewHolder;
        }
    }

    static class UserInfoFeedAdapter extends SimpleRecyclerViewBaseAdapter<Feed, UserInfoFeedItemViewHolder> {

        private User loginUser;

        public UserInfoFeedAdapter(Activity context, List<Feed> list, User loginUser) {
            super(context, list);
            this.loginUser = loginUser;
        }

        @Override
        protected void onBindChildViewHolder(UserInfoFeedItemViewHolder holder, int position) {
            // The position is passed along so the holder's HTTP callbacks can tell whether it
            // still shows this row.
            Feed feed = list.get(position);
            holder.bindData(mActivity, position, feed, loginUser);
        }

        @Override
        public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            UserInfoFeedItemViewHolder userInfoFeedItemViewHolder = new UserInfoFeedItemViewHolder(mActivity.getLayoutInflater().inflate(R.layout.item_userinfo_feed_item_view, null));
            return userInfoFeedItemViewHolder;
        }
    }

    /**
     * Stores the last bound item, beans and position. The position lets the like callback tell
     * whether the holder still shows the item that was liked.
     */
    static class UserInfoYoujiItemViewHolder extends RecyclerView.ViewHolder {
        public CheckedTextView likeTv;
        public CheckedTextView commentTv;
        public TextView titleTv;
        public ImageView feedImage;
        private Activity mActivity;
        private Youji youji;
        private LikeNumBean likeNumBean;
        private CommentNumBean commentNumBean;
        private User loginUser;
        private int position;
        public TextView statusTv;
        public ImageView statusIv;

        public UserInfoYoujiItemViewHolder(View view) {
            super(view);
            titleTv = (TextView) view.findViewById(R.id.item_userinfo_feed_item_title_tv);
            feedImage = (ImageView) view.findViewById(R.id.item_userinfo_feed_item_img);
            likeTv = (CheckedTextView) view.findViewById(R.id.item_userinfo_feed_item_like_text);
            commentTv = (CheckedTextView) view.findViewById(R.id.item_userinfo_feed_item_comment_btn);
            statusTv = (TextView) view.findViewById(R.id.item_userinfo_youji_item_status_tv);
            statusIv = (ImageView) view.findViewById(R.id.item_userinfo_youji_item_status_iv);
        }

        /**
         * Fields are set before initData, which reads them rather than its arguments; the like
         * listener also reads them later.
         */
        public void bindData(Activity activity, Youji youji, User user, LikeNumBean likeNumBean, CommentNumBean commentNumBean, int position) {
            this.mActivity = activity;
            this.youji = youji;
            this.loginUser = user;
            this.position = position;
            this.likeNumBean = likeNumBean;
            this.commentNumBean = commentNumBean;
            initData();
        }

        public void initData() {
            titleTv.setText(youji.title);
            // For layout_type 3, the content text is parsed as a JSON list of YoujiImageInfo and
            // the first entry's image_url is shown. Every other type shows cover_image.
            switch (youji.layout_type) {
                case 3:
                    // A hand-built ParameterizedType for ArrayList<YoujiImageInfo>, so Gson knows
                    // the element type; with the raw ArrayList class, Gson would produce untyped
                    // maps instead.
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
                            Type[] type = {YoujiImageInfo.class};
                            return type;
                        }
                    };
                    ArrayList<YoujiImageInfo> youjiImageInfos = null;
                    // Malformed JSON is caught and logged. A null result, which Gson also returns
                    // for null content, becomes an empty list, so the placeholder image is used.
                    try {
                        youjiImageInfos = new Gson().fromJson(youji.content, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (youjiImageInfos == null) {
                        youjiImageInfos = new ArrayList<>();
                    }
                    if (youjiImageInfos.size() > 0) {
                        ImageCacheUtil.bindImage(mActivity, feedImage, youjiImageInfos.get(0).getImage_url(), "auto", R.drawable.outing_noimage);
                    } else {
                        feedImage.setImageResource(R.drawable.outing_noimage);
                    }
                    break;
                default:
                    ImageCacheUtil.bindImage(mActivity, feedImage, youji.cover_image, "auto", R.drawable.outing_noimage);
                    break;
            }
            //审核中
            if (youji.approve_state == 1) {
                statusIv.setVisibility(View.VISIBLE);
                statusTv.setVisibility(View.VISIBLE);
                likeTv.setVisibility(View.GONE);
                commentTv.setVisibility(View.GONE);
                statusTv.setText("审核中...");
            }
            //未通过
            else if (youji.approve_state == 3) {
                statusIv.setVisibility(View.VISIBLE);
                statusTv.setVisibility(View.VISIBLE);
                likeTv.setVisibility(View.GONE);
                commentTv.setVisibility(View.GONE);
                statusTv.setText("未通过...");
            } else {
                statusIv.setVisibility(View.GONE);
                statusTv.setVisibility(View.GONE);
                likeTv.setVisibility(View.VISIBLE);
                commentTv.setVisibility(View.VISIBLE);
                //点赞数量状态
                if (likeNumBean != null) {
                    likeTv.setChecked(likeNumBean.getIs_like() == 1);
                    likeTv.setText("" + likeNumBean.getLike_count());
                } else {
                    likeTv.setChecked(false);
                    likeTv.setText("赞");
                }
                //评论数量
                if (commentNumBean != null) {
                    commentTv.setText("" + commentNumBean.getMax_floor());
                } else {
                    commentTv.setText("评论");
                }

                // A tap with no bean shows an error message instead of sending, since doLike needs
                // the current is_like to pick the endpoint.
                likeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (likeNumBean != null) {
                            doLike(youji, likeNumBean, (CheckedTextView) v, position);
                        } else {
                            AppUtils.showMsgCenter(mActivity, "获取点赞状态异常");
                        }
                    }
                });
            }
        }

        /**
         * Chooses cancel when is_like is 1 and like otherwise. State changes only after a
         * successful response, so a failure leaves the bean and the view untouched. The bean
         * object is shared with the outer adapter's list, so the new count survives later rebinds.
         */
        private void doLike(final Youji youji, final LikeNumBean likeNumBean, final CheckedTextView likeText, final int position) {
            String task;
            if (likeNumBean.getIs_like() == 1) {
                task = "/outing/like_sys/cancel";
            } else {
                task = "/outing/like_sys/like";
            }
            // A final copy of task, so the anonymous listener can tell which endpoint was called.
            final String s = task;
            new HttpHelper(mActivity).post(Request.getRequset(task), "正在提交...", new AbstractHttpListener() {
                @Override
                public TreeMap<String, Object> getParams(Request request) {
                    TreeMap<String, Object> params = new TreeMap<>();
                    params.put("token", loginUser.tk);
                    // Uses the same "youji_" + id form that getLikeNumBean matches on.
                    params.put("title", "youji_" + youji.id);
                    params.put("platform", "Android");
                    return params;
                }

                @Override
                public void doInUI(Request request, Response response) {
                    // Only STATUS_SUCCESS changes state; any other status shows the server's
                    // message.
                    int status = response.getSuccess();
                    if (status == Constants.STATUS_SUCCESS) {
                        if (s.equals("/outing/like_sys/like")) {
                            //点赞成功
                            AppUtils.showMsgCenter(mActivity, "赞成功");
                            likeNumBean.setIs_like(1);
                            likeNumBean.setLike_count(likeNumBean.getLike_count() + 1);
                            // The view is updated only if this holder still shows the same
                            // position. The bean is updated either way, so a recycled row shows
                            // the new count at its next bind.
                            if (UserInfoYoujiItemViewHolder.this.position == position) {
                                likeText.setText("" + likeNumBean.getLike_count());
                                likeText.setChecked(true);
                            }

                        } else {
                            AppUtils.showMsgCenter(mActivity, "取消成功");
                            likeNumBean.setIs_like(0);
                            likeNumBean.setLike_count(likeNumBean.getLike_count() - 1);
                            if (UserInfoYoujiItemViewHolder.this.position == position) {
                                likeText.setText("" + likeNumBean.getLike_count());
                                likeText.setChecked(false);
                            }
                        }
                    } else {
                        AppUtils.showMsgCenter(mActivity, response.getMsg());
                    }
                }
            });
        }
    }

    /**
     * Updates the row and the Feed object as soon as the button is tapped, then syncs with the
     * server. isLiking marks a request in flight, and overLike records that a tap happened
     * meanwhile. doInBackground and overLike then send at most one follow-up to match the final
     * checkbox state.
     */
    static class UserInfoFeedItemViewHolder extends RecyclerView.ViewHolder {
        public CheckedTextView likeTv;
        public CheckedTextView commentTv;
        public TextView titleTv;
        public ImageView feedImage;
        private Activity mActivity;
        public ImageView videoPlayImg;
        private Feed feed;
        private User loginUser;
        private int position;

        public UserInfoFeedItemViewHolder(View view) {
            super(view);
            titleTv = (TextView) view.findViewById(R.id.item_userinfo_feed_item_title_tv);
            feedImage = (ImageView) view.findViewById(R.id.item_userinfo_feed_item_img);
            likeTv = (CheckedTextView) view.findViewById(R.id.item_userinfo_feed_item_like_text);
            commentTv = (CheckedTextView) view.findViewById(R.id.item_userinfo_feed_item_comment_btn);
            videoPlayImg = (ImageView) view.findViewById(R.id.item_userinfo_feed_item_video_play_img);
        }

        public void bindData(Activity activity, int position, Feed feed, User user) {
            this.mActivity = activity;
            this.feed = feed;
            this.loginUser = user;
            this.position = position;
            initData();
        }

        private void initData() {
            // Picks the image in this order: vtu if non-empty, else the first psa entry's pu, else
            // the placeholder drawable.
            titleTv.setText(feed.fn);
            if (!TextUtils.isEmpty(feed.vtu)) {
                ImageCacheUtil.bindImage(mActivity, feedImage, feed.vtu, "auto");
            } else if (feed.psa != null && !feed.psa.isEmpty()) {
                ImageCacheUtil.bindImage(mActivity, feedImage, feed.psa.get(0).pu, "auto");
            } else {
                ImageCacheUtil.bindImage(mActivity, feedImage, Integer.valueOf(R.drawable.outing_noimage));
            }

            // Only the video type shows the play overlay; the else branch hides it again for
            // recycled rows.
            if(feed.fty == Feed.Type.VIDEO.value()){
                videoPlayImg.setVisibility(View.VISIBLE);
            }else{
                videoPlayImg.setVisibility(View.GONE);
            }
            // A count of zero or less shows placeholder text instead of a number. For example, cs
            // 0 shows the placeholder and cs 5 shows "5"; the same rule applies to lcs below.
            commentTv.setText(feed.cs > 0 ? "" + feed.cs : "评论");
            // Any non-zero li counts as liked.
            if (feed.li == 0) {
                likeTv.setChecked(false);
            } else {
                likeTv.setChecked(true);
            }
            likeTv.setText(feed.lcs > 0 ? "" + feed.lcs : "赞");
            likeTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeated taps are merged by the isLiking and overLike flags inside
                    // dolikeClick.
                    v.setEnabled(false);
                    dolikeClick((CheckedTextView) v);
                    v.setEnabled(true);
                }
            });
        }

        /**
         * Flips the checkbox and the local like data first, then sends a request only when none is
         * in flight. Otherwise it sets overLike so the finished request triggers a follow-up
         * matching the final state. Example: like, then unlike before the add returns. The add is
         * sent and overLike is set; on success, overLike(true) sees an unchecked box and sends a
         * delete.
         */
        private void dolikeClick(final CheckedTextView cv) {
            String task = null;
            if (!cv.isChecked()) {
                cv.setChecked(true);
                addLikeUser();
                task = "/like/add";
                // The animation plays only when liking, not when unliking.
                Animation ani = AnimationUtils.loadAnimation(mActivity, R.anim.active_collec_anim);
                cv.startAnimation(ani);
            } else if (cv.isChecked()) {
                cv.setChecked(false);
                delLikeUser();
                task = "/like/del";
            }
            // The text is refreshed from feed.lcs after addLikeUser or delLikeUser has adjusted
            // it.
            likeTv.setText(feed.lcs > 0 ? "" + feed.lcs : "赞");
            if (!isLiking) {
                doLikeHttp(task, feed, position);
                isLiking = true;
                overLike = false;
            } else {
                if (task != null) {
                    overLike = true;
                }
            }
        }

        /**
         * Builds a LikeUser from the login user, adds it at the front of feed.la and raises lcs by
         * one. Whether a duplicate is caught depends on LikeUser.equals, which contains uses.
         */
        private void addLikeUser() {
            LikeUser likeUser = new LikeUser();
            likeUser.iu = loginUser.iu;
            likeUser.ui = loginUser.ui;
            likeUser.ug = loginUser.ug;
            likeUser.un = loginUser.un;
            // Created on first use, so a feed that arrived without this list can still be liked.
            if (feed.la == null) {
                feed.la = new ArrayList<>();
            }
            if (!feed.la.contains(likeUser)) {
                feed.lcs = feed.lcs + 1;
                feed.la.add(0, likeUser);
            }
        }

        /**
         * Removes the first entry whose ui matches the login user and lowers lcs by one. With no
         * match or a null la nothing changes, so lcs is lowered only together with a removal.
         */
        private void delLikeUser() {
            for (int i = 0; feed.la != null && i < feed.la.size(); i++) {
                LikeUser lUser = feed.la.get(i);
                if (lUser.ui == loginUser.ui) {
                    feed.la.remove(i);
                    feed.lcs = feed.lcs - 1;
                    break;
                }
            }
        }

        /**
         * Both start false, so the first tap on a freshly created holder sends at once.
         */
        boolean isLiking;
        boolean overLike;

        /**
         * Compares the checkbox with the server state passed in. Checked but not liked sends an
         * add; unchecked but liked sends a delete. When they already match nothing is sent and
         * the flags are cleared. Otherwise the request is sent and the flags are reset in the
         * same step.
         */
        private void overLike(boolean isLiked) {
            String task = null;
            if (likeTv.isChecked() && !isLiked) {
                task = "/like/add";
            } else if (!likeTv.isChecked() && isLiked) {
                task = "/like/del";
            }
            if (task == null) {
                isLiking = false;
                overLike = false;
                return;
            }
            isLiking = true;
            overLike = false;
            doLikeHttp(task, feed, position);
        }

        /**
         * Only deletes send li, read from the feed when the params are built. The callbacks tell
         * an add from a delete by comparing request.requestId with the delete path.
         */
        private void doLikeHttp(String task, final Feed feed, final int position) {
            new HttpHelper(mActivity).post(Request.getRequset(task),
                    new AbstractHttpListener() {
                        @Override
                        public TreeMap<String, Object> getParams(Request request) {
                            TreeMap<String, Object> params = new TreeMap<>();
                            params.put("tk", loginUser.tk);
                            params.put("fi", feed.fi);
                            if (request.requestId.equals("/like/del")) {
                                params.put("li", feed.li);
                            }
                            return params;
                        }

                        @Override
                        public void doInUI(Request request, Response response) {
                            int status = response.getSuccess();
                            if (status == Constants.STATUS_SUCCESS) {
                                // On success the button is only re-enabled; the like state was
                                // already changed on tap.
                                if (position == UserInfoFeedItemViewHolder.this.position) {
                                    likeTv.setEnabled(true);
                                }
                            } else {
                                // On failure, the checkbox is set back to its state before this
                                // request and the text is redrawn from feed.lcs, but only while
                                // the holder still shows this position.
                                if (position == UserInfoFeedItemViewHolder.this.position) {
                                    likeTv.setEnabled(true);
                                    if (request.requestId.equals("/like/del"))
                                        likeTv.setChecked(true);
                                    else
                                        likeTv.setChecked(false);
                                    likeTv.setText(feed.lcs > 0 ? "" + feed.lcs : "赞");
                                }
                            }
                        }

                        // Runs after the request finishes. On success it settles feed.li from the
                        // task that was sent. If the user tapped again while that request ran
                        // (overLike), it passes the state the server just confirmed to overLike,
                        // which sends any follow-up. Otherwise it clears isLiking so the next tap can send at
                        // once. On failure it clears isLiking and undoes the optimistic change to
                        // feed.la and feed.lcs, but only while this holder still shows the same
                        // position.
                        @Override
                        public void doInBackground(Request request, Response response) {
                            int status = response.getSuccess();
                            if (status == Constants.STATUS_SUCCESS) {
                                if (overLike) {
                                    overLike(!request.requestId.equals("/like/del"));
                                } else {
                                    isLiking = false;
                                }
                                if (request.requestId.equals("/like/del")) {
                                    feed.li = 0;
                                } else {
                                    feed.li = 1;
                                }
                            } else {
                                isLiking = false;
                                if (position == UserInfoFeedItemViewHolder.this.position) {
                                    if (request.requestId.equals("/like/del")) {
                                        addLikeUser();
                                    } else {
                                        delLikeUser();
                                    }

                                }

                            }
                        }
                    }
            );
        }
    }

}
