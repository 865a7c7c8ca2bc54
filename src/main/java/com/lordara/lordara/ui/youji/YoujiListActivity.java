/*
 * Shows a paged list of Youji entries: either all entries, optionally filtered by category_id, or,
 * when intentTag is 1, the entries of the user in requestId. onCreate reads the intent extras,
 * builds the views and starts the first getYouji call. Each successful response replaces the
 * adapter's list (direction 0) or appends to it (direction 1), sets the load-more footer state,
 * and asks modelGetHelper for leader-check data on creators not yet cached; that data comes back
 * through leaderCheckInfosGetListener. YoujiAdapter keeps like, comment and leader-check lists
 * beside the items, and clears them on every full reload. EventBus events edit rows in place, and
 * a tapped row opens a YoujiInfoFragment on the back stack, to which onBackPressed forwards back
 * presses.
 */
package com.lordara.lordara.ui.youji;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.CommentNumBean;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.bean.LikeNumBean;
import com.lordara.lordara.bean.YoujiImageInfo;
import com.lordara.lordara.bean.YoujiVideoInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.LeaderCheckInfosGetListener;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * 游记列表
 */
public class YoujiListActivity extends BaseBackTextActivity implements OnClickListener {
    /**
     * Comes from mPullFrame in initView, which also links it back to the frame; it drives the
     * load-more footer through setDoMoreEnable, doneMore, doneNoData and doneError.
     */
    private LoadMoreListView mListView;
    private PullMoreListFrame mPullFrame;
    private YoujiAdapter mAdapter;

    /**
     * Defaults to -1 when the extra is absent, and -1 means no category_id parameter is sent.
     */
    private int category_id;
    private String category_name;
    /**
     * Only the value 1 changes behaviour: it selects the per-user endpoint, sends user_id, and can
     * enable the add button.
     */
    private int intentTag = 0;  //1 我的文章

    /**
     * Read only when intentTag is 1 and stays null otherwise; getParams sends it as user_id, and
     * initView compares it with the logged-in user's id.
     */
    private String requestId;

    /**
     * Created in initView on the main thread, so its Handler is bound to the main looper; it is
     * used only to fetch leader-check data.
     */
    private ModelGetHelper modelGetHelper;

    @Override
    public void onClick(View v) {
        // Only the add button is registered, and it is wired up only when the list shown is the
        // logged-in user's own; the result is handled in onActivityResult under CODE_PUSH_YOUJI.
        switch (v.getId()) {
            case R.id.right_button:
                Intent intent = new Intent(this, YoujiPushActivity.class);
                startActivityForResult(intent, Constants.CODE_PUSH_YOUJI);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When the top fragment is a YoujiInfoFragment, the back press goes to that fragment and
        // the activity does not finish; otherwise the default handling pops the back stack or
        // closes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if (fragmentList.get(fragmentList.size() - 1) instanceof YoujiInfoFragment) {
                ((YoujiInfoFragment) fragmentList.get(fragmentList.size() - 1)).onBackPressed();
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The onEventMainThread handlers below receive events only while registered, and this is
        // paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        setContentView(R.layout.youji_list_layout);

        // The defaults are 0 for intentTag (the general list) and -1 for category_id (no filter);
        // category_name is null when absent, which selects the fallback title.
        intentTag = getIntent().getIntExtra("intentTag", 0);
        category_id = getIntent().getIntExtra("category_id", -1);
        category_name = getIntent().getStringExtra("category_name");

        if (intentTag == 1) {
            requestId = getIntent().getStringExtra("requestId");
        }

        // initView must come first because it creates mAdapter, mListView and mPullFrame, which
        // getYouji's callbacks use.
        initView();
        showLoading();
        initListener();
        // The first load starts from the top (direction 0, empty id) with POLICY_ON_NET_ERROR,
        // while pull-to-refresh and load-more use POLICY_NOCACHE.
        getYouji(0, "", CachePolicy.POLICY_ON_NET_ERROR);
    }

    @Override
    protected void setSystemBarStyle() {
        super.setSystemBarStyle();
    }

    private void initView() {
        initBackView();
        // An empty or absent category_name gives the fixed title used for the user's own list.
        if (!TextUtils.isEmpty(category_name)) {
            titleText.setText(category_name);
        } else {
            titleText.setText("我的文章");
        }

        // The add button appears only on one's own list; for example, with loginUser.ui 42,
        // requestId must be exactly "42".
        if (intentTag == 1 && TextUtils.equals(requestId, loginUser.ui + "")) {
            rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.top_feed_add_ic, 0, 0, 0);
            rightButton.setOnClickListener(this);
        }


        modelGetHelper = new ModelGetHelper(this, new Handler());

        mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setRefreshFrame(mPullFrame);

        // Pull-to-refresh turns load-more back on, then reloads from the first page with the cache
        // skipped.
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mListView.setDoMoreEnable(true);
                getYouji(0, "", CachePolicy.POLICY_NOCACHE);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Delegates to the pull-to-refresh library's default check of whether the content
                // can be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        mListView.setOnMoreListener(new OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // Load-more sends direction 1 with the id of the last item shown, which the server
                // uses as the paging anchor.
                getYouji(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
            }
        });

        // Rows are separated by a 2 dp opaque white divider.
        mListView.setDivider(new ColorDrawable(0xffffffff));
        mListView.setDividerHeight(AppUtils.dpToPx(2));
        mListView.setSelector(R.drawable.list_selector_trans);

        // The adapter starts with a null list, which the first successful direction-0 response
        // replaces; the event handlers check for this null.
        mAdapter = new YoujiAdapter(this, null);
        mListView.setAdapter(mAdapter);
    }

    private void initListener() {

    }

    /**
     * direction 0 reloads from the start and ignores id; direction 1 asks for the entries after
     * youji id. intentTag picks between the general list and the per-user list endpoint.
     */
    private void getYouji(final int direction, final String id, final CachePolicy cachePolicy) {
        String task = "/youji/list";
        if (intentTag == 1) {
            task = "/youji/app/list_by_user";
        }
        new HttpHelper(this).post(Request.getRequset(task), cachePolicy,
                new AbstractHttpListener() {

                    // Filled by doInBackground and read by doInUI; both methods guard on the same
                    // success check, so doInUI never sees them unset on that path.
                    List<Youji> list;
                    int listSize;
                    @Override
                    public void doInBackground(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status >= Constants.STATUS_SUCCESS) {
                            // Entries come from the "youji_list" field, and a missing list becomes
                            // empty so that later size and addAll calls stay valid.
                            list = response.listFrom(Youji.class, "youji_list");
                            if (list == null) {
                                list = new ArrayList<Youji>();
                            }
                            listSize = list.size();
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status >= Constants.STATUS_SUCCESS) {
                            // A full reload swaps in the new list and clears the like, comment and
                            // leader-check caches, which belonged to the old items.
                            if (direction == 0) { // 重新刷
                                mAdapter.list = list;
                                mAdapter.clearData();
                                // An empty first page shows the empty state with a retry;
                                // otherwise the loading overlay is hidden.
                                if (listSize == 0) {
                                    showEmpty();
                                } else {
                                    hideLoading();
                                }
                                mListView.setDoMoreEnable(true);
                                mPullFrame.refreshComplete();
                            } else {
                                // Load-more appends to the existing list in place.
                                mAdapter.list.addAll(list);
                            }
                            // Leader-check data is requested only for pages that contain entries.
                            if (!list.isEmpty()) {
                                getLeaderCheckBeans(list);
                            }
                            // A short page marks the end. A page of exactly PAGE_SIZE items keeps
                            // load-more active, while one with fewer items, or a STATUS_NO_DATA
                            // status, turns it off.
                            if (status == Constants.STATUS_NO_DATA || listSize < Constants.PAGE_SIZE) {
                                mListView.doneNoData();
                            } else {
                                mListView.doneMore();
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // On failure the server message is shown. A failed reload ends the
                            // refresh animation and shows the error view only if no rows are
                            // displayed; a failed load-more puts the footer into its error state.
                            AppUtils.showMsgCenter(YoujiListActivity.this, response.getMsg());
                            if (direction == 0) {
                                mPullFrame.refreshComplete();
                                if (mAdapter.getCount() == 0) {
                                    showError();
                                }
                            } else {
                                mListView.doneError();
                            }
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        // token is always sent, user_id only for the per-user list, direction and
                        // youji_id only when paging, and category_id only when one was passed in.
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        if (intentTag == 1) {
                            params.put("user_id", requestId);
                        }
                        if (direction != 0) {
                            params.put("direction", direction);
                            params.put("youji_id", id);
                        }
                        if(category_id!=-1)
                        {
                            params.put("category_id",category_id);
                        }
                        return params;
                    }
                });
    }

    /**
     * Collects the creator ids of the given entries that are non-empty and not yet in the
     * adapter's leader-check list, and sends one request for all of them if any remain; results
     * arrive in leaderCheckInfosGetListener.
     */
    private void getLeaderCheckBeans(List<Youji> list)
    {
        ArrayList<String> waitGetUserIds = new ArrayList<>();
        for (Youji youji : list) {
            if (!TextUtils.isEmpty(youji.create_id)
                    && UserUtil.getLeaderCheckBean(mAdapter.getLeaderCheckBeanArrayList(), youji.create_id) == null) {
                waitGetUserIds.add(youji.create_id);
            }
        }
        if (!waitGetUserIds.isEmpty()) {
            modelGetHelper.getLeaderCheckBeans(waitGetUserIds,loginUser.tk , leaderCheckInfosGetListener);
        }
    }

    /**
     * Fetches like counts for the given entries and appends the "num_list" beans to the adapter's
     * like list; unlike the comment variant, it parses the response on the UI thread.
     */
    private void getYoujiLikeNum(final List<Youji> list) {
        new HttpHelper(this).post(Request.getRequset("/outing/like_sys/num_list"),
                CachePolicy.POLICY_NET_ONLY, new AbstractHttpListener() {
                    @Override
                    public void doInUI(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status >= Constants.STATUS_SUCCESS) {
                            List<LikeNumBean> likeNumBeanArrayList = response.listFrom(LikeNumBean.class, "num_list");
                            if (likeNumBeanArrayList == null) {
                                likeNumBeanArrayList = new ArrayList<LikeNumBean>();
                            }

                            mAdapter.addLikeNumBean(likeNumBeanArrayList);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            AppUtils.showMsgCenter(YoujiListActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        params.put("platform", "Android");
                        // Each entry is keyed as "youji_" plus its id, and the keys are sent as a
                        // JSON array string; for example, ids 5 and 9 give ["youji_5","youji_9"].
                        // The adapter's lookups match beans by this same title.
                        ArrayList<String> titles = new ArrayList<String>();
                        for (Youji youji : list) {
                            titles.add("youji_" + youji.id);
                        }
                        params.put("titles", new Gson().toJson(titles));
                        return params;
                    }
                });
    }

    /**
     * Fetches comment counts keyed the same way as the like counts. It parses "num_list" in the
     * background, with null becoming empty, and appends the result to the adapter's comment list
     * on the UI thread.
     */
    private void getYoujiCommentNum(final List<Youji> list) {
        new HttpHelper(this).post(Request.getRequset("/outing/comment/num_list"),
                CachePolicy.POLICY_NET_ONLY, new AbstractHttpListener() {

                    List<CommentNumBean> commentNumBeanList;

                    @Override
                    public void doInBackground(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status >= Constants.STATUS_SUCCESS) {
                            commentNumBeanList = response.listFrom(CommentNumBean.class, "num_list");
                            if (commentNumBeanList == null) {
                                commentNumBeanList = new ArrayList<CommentNumBean>();
                            }
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status >= Constants.STATUS_SUCCESS) {
                            mAdapter.addCommentBean(commentNumBeanList);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            AppUtils.showMsgCenter(YoujiListActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        params.put("platform", "Android");
                        ArrayList<String> titles = new ArrayList<String>();
                        for (Youji youji : list) {
                            titles.add("youji_" + youji.id);
                        }
                        params.put("titles", new Gson().toJson(titles));
                        return params;
                    }
                });
    }

    @Override
    protected View getLoadingTargetView() {
        return mPullFrame;
    }

    /**
     * The retry button on the error view shows loading, turns load-more back on and reloads the
     * first page from the network only.
     */
    public void showError() {
        super.showError(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mListView.setDoMoreEnable(true);
                getYouji(0, "", CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    /**
     * The retry on the empty view behaves the same as the one on the error view: a network-only
     * reload of the first page.
     */
    public void showEmpty() {
        super.showEmpty(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mListView.setDoMoreEnable(true);
                getYouji(0, "", CachePolicy.POLICY_NET_ONLY);
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful publish, a type-2 YouJiEvent goes out to other subscribers (this
        // activity's own handler ignores type 2), and the first page reloads from the network.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.CODE_PUSH_YOUJI:
                    AppBusEvent.YouJiEvent youJiEvent = new AppBusEvent.YouJiEvent();
                    youJiEvent.setType(2);
                    EventBus.getDefault().post(youJiEvent);
                    getYouji(0, "", CachePolicy.POLICY_NET_ONLY);
                    break;
            }
        }
    }

    /**
     * Type 0 replaces the matching entry and type 3 removes it; any other type is ignored.
     * Matching goes through indexOf, so it depends on Youji.equals, and an entry not in the list
     * is a no-op.
     */
    public void onEventMainThread(AppBusEvent.YouJiEvent event) {
        if (event.getType() == 0) // 修改
        {
            if (mAdapter.list == null) {
                return;
            }

            int index = mAdapter.list.indexOf(event.getYouji());
            if (index >= 0) {
                mAdapter.list.set(index, event.getYouji());
                mAdapter.notifyDataSetChanged();
            }
        } else if (event.getType() == 3) // 删除
        {
            if (mAdapter.list == null) {
                return;
            }

            int index = mAdapter.list.indexOf(event.getYouji());
            if (index >= 0) {
                mAdapter.list.remove(index);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onEventMainThread(AppBusEvent.CommentNumEvent event) {
        // Replaces the cached comment-count bean equal to the event's bean and redraws; a bean not
        // already cached is not added.
        int index = mAdapter.getCommentNumBeanArrayList().indexOf(event.getCommentNumBean());
        if (index >= 0) {
            mAdapter.getCommentNumBeanArrayList().set(index, event.getCommentNumBean());
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(AppBusEvent.LikeNumEvent event) {
        // Same replace-if-present rule as the comment count event, applied to the like-count
        // cache.
        int index = mAdapter.getLikeBeanArrayList().indexOf(event.getLikeNumBean());
        if (index >= 0) {
            mAdapter.getLikeBeanArrayList().set(index, event.getLikeNumBean());
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the bus stops delivering events to this activity after it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Binds each Youji to one of three row layouts chosen by layout_type, and keeps side lists of
     * like, comment and leader-check data that the activity fills and clears.
     */
    static class YoujiAdapter extends SimpleBaseAdapter<Youji> {
        /**
         * Formats youji.time, taken as milliseconds since the epoch, as year/month/day in the
         * device locale.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        private ArrayList<LikeNumBean> likeBeanArrayList = new ArrayList<LikeNumBean>();
        private ArrayList<CommentNumBean> commentNumBeanArrayList = new ArrayList<CommentNumBean>();
        private ArrayList<LeaderCheckBean> leaderCheckBeanArrayList = new ArrayList<>();
        /**
         * Read once at construction; supplies the token for the collect and like requests.
         */
        private User loginUser;

        public YoujiAdapter(Activity activity, List<Youji> list) {
            super(activity, list);
            loginUser = SharePrefUtil.getInstance().getLoginUser();
        }

        public ArrayList<CommentNumBean> getCommentNumBeanArrayList() {
            return commentNumBeanArrayList;
        }

        public ArrayList<LikeNumBean> getLikeBeanArrayList() {
            return likeBeanArrayList;
        }

        /**
         * Clears only the side caches; the item list itself is replaced by the caller.
         */
        public void clearData() {
            likeBeanArrayList.clear();
            commentNumBeanArrayList.clear();
            leaderCheckBeanArrayList.clear();
        }

        /**
         * Appends without removing earlier beans; the lookups below return the first bean whose
         * title matches.
         */
        public void addLikeNumBean(List<LikeNumBean> likeBeanArrayList) {
            this.likeBeanArrayList.addAll(likeBeanArrayList);
        }

        public void addCommentBean(List<CommentNumBean> commentNumBeanArrayList) {
            this.commentNumBeanArrayList.addAll(commentNumBeanArrayList);
        }

        public ArrayList<LeaderCheckBean> getLeaderCheckBeanArrayList() {
            return leaderCheckBeanArrayList;
        }

        public void addLeaderCheckInfos(List<LeaderCheckBean> leaderCheckBeanList) {
            leaderCheckBeanArrayList.addAll(leaderCheckBeanList);
        }

        @Override
        public int getItemViewType(int position) {
            // Maps layout_type 1..4 to view types 0..3, so layout_type must lie in 1..4 to stay
            // under getViewTypeCount; for example, layout_type 3 gives type 2, the image-strip
            // layout.
            return list.get(position).layout_type - 1;
        }

        @Override
        public int getViewTypeCount() {
            // Four types cover layout_type 1 to 4; layout_type 4 has no case of its own and falls
            // to the default single-image layout.
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            final Youji youji = list.get(position);
            final int itemType = getItemViewType(position);

            if (convertView == null) {
                holder = new ViewHolder();

                // Adding 1 turns the view type back into layout_type. Types 1, 2 and default bind
                // imageImage, and type 3 binds the image strip instead.
                switch (itemType + 1) {
                    case 1:
                    default:
                        convertView = inflater.inflate(R.layout.item_home_onepager_youji, null);
                        holder.imageImage = (ImageView) convertView.findViewById(R.id.item_image);
                        break;
                    case 2:
                        convertView = inflater.inflate(R.layout.item_home_onepager_youji_video, null);
                        holder.imageImage = (ImageView) convertView.findViewById(R.id.item_image);
                        break;
                    case 3:
                        convertView = inflater.inflate(R.layout.item_home_onepager_youji_images, null);
                        holder.imagesLayout = (LinearLayout) convertView.findViewById(R.id.home_youji_images_layout);
                        break;
                }

                // The content area keeps a 750:422 ratio to the screen width; for example, a 1080
                // px wide screen gives 1080 / 750 * 422 = 607.68, truncated to 607 px.
                convertView.findViewById(R.id.item_content_layout).getLayoutParams().height = (int) (AppUtils.getScreenWidth() / 750.0 * 422.0);
                holder.itemView = convertView.findViewById(R.id.item_layout);
                holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
                holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
                holder.youjiTypeNameImage = (ImageView) convertView.findViewById(R.id.home_youji_type_image);
                holder.youjiTypeNameText = (TextView) convertView.findViewById(R.id.home_youji_type_text);

                // The review-status overlay is built in code and added over the whole row, which
                // requires every row layout's root to be a FrameLayout; it starts invisible and is
                // set for each bind below.
                holder.statusTv = new TextView(mActivity);
                holder.statusTv.setTextColor(Color.BLACK);
                holder.statusTv.setText("审核中...");
                holder.statusTv.setVisibility(View.INVISIBLE);
                holder.statusTv.setBackgroundColor(Color.parseColor("#80ffffff"));
                holder.statusTv.setGravity(Gravity.CENTER);
                holder.statusTv.getPaint().setFakeBoldText(true);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                ((FrameLayout) convertView).addView(holder.statusTv, params);

                // The holder rides on the view's tag; a recycled view always has the same view
                // type, so the fields that type needs are already set.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            switch (itemType + 1) {
                case 1:
                default:
                    // Single-image rows show the formatted date and the cover image, with a
                    // placeholder drawable.
                    holder.timeText.setText(sdf.format(new Date(youji.time)));
                    ImageCacheUtil.bindImage(mActivity, holder.imageImage, youji.cover_image, "media", R.drawable.lordara_item_bg);
                    break;
                case 2:
                    // Video rows read their duration from youji.content parsed as JSON; a parse
                    // failure or null result shows a zero duration instead.
                    YoujiVideoInfo youjiVideoInfo = null;
                    try {
                        youjiVideoInfo = new Gson().fromJson(youji.content, YoujiVideoInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (youjiVideoInfo != null) {
                        holder.timeText.setText(TimeUtil.getYoujiVideoShowTime(youjiVideoInfo.getVideo_time()));
                    } else {
                        holder.timeText.setText("00 : 00 : 00");
                    }

                    ImageCacheUtil.bindImage(mActivity, holder.imageImage, youji.cover_image, "media", R.drawable.lordara_item_bg);
                    break;
                case 3:
                    // Describes ArrayList<YoujiImageInfo> so that Gson can build a typed list from
                    // youji.content, which is expected to be a JSON array.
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
                            Type[] listType = {YoujiImageInfo.class}; //数组，因为泛型有可能不止一个
                            return listType;
                        }
                    };

                    ArrayList<YoujiImageInfo> youjiImageInfos = null;
                    try {
                        youjiImageInfos = new Gson().fromJson(youji.content, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (youjiImageInfos == null) {
                        youjiImageInfos = new ArrayList<>();
                    }

                    // Fills the strip's existing ImageViews in order and hides the spare ones; for
                    // example, with 3 slots and 2 images the third slot is GONE, and images beyond
                    // the slot count are not shown.
                    for (int i = 0; i < holder.imagesLayout.getChildCount(); ++i) {
                        ImageView imageView = (ImageView) holder.imagesLayout.getChildAt(i);
                        if (i >= youjiImageInfos.size()) {
                            imageView.setVisibility(View.GONE);
                        } else {
                            imageView.setVisibility(View.VISIBLE);
                            ImageCacheUtil.bindImage(mActivity, imageView, youjiImageInfos.get(i).getImage_url(), "small");
                        }
                    }

                    holder.timeText.setText(sdf.format(new Date(youji.time)));
                    break;
            }

            // approve_state 1 and 3 each show the overlay with their own label, and any other
            // state hides it; this runs on every bind so recycled rows don't keep a stale label.
            if(youji.approve_state == 1) {
                holder.statusTv.setVisibility(View.VISIBLE);
                holder.statusTv.setText("审核中...");
            } else if(youji.approve_state == 3) {
                holder.statusTv.setVisibility(View.VISIBLE);
                holder.statusTv.setText("未通过...");
            } else {
                holder.statusTv.setVisibility(View.GONE);
            }
            holder.titleText.setText(youji.title);
            // The type name views are hidden on every row.
            holder.youjiTypeNameText.setVisibility(View.GONE);
            holder.youjiTypeNameImage.setVisibility(View.GONE);
            // A tap adds a YoujiInfoFragment holding the entry. For rows that have a cover image,
            // other than layout_type 4, it also passes the image's on-screen Y and height.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment youjiInfoFragment = new YoujiInfoFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("youji", youji);
                    if (holder.imageImage != null && itemType + 1 != 4) {
                        int[] location = new int[2];
                        holder.imageImage.getLocationOnScreen(location);
                        bundle.putInt("locationY", location[1]);
                        bundle.putInt("height", holder.imageImage.getHeight());
                    }

                    youjiInfoFragment.setArguments(bundle);

                    // The adapter's activity must be a FragmentActivity with a
                    // youjiinfo_content_frame container. The back-stack entry is what makes
                    // onBackPressed forward to the fragment, and commitAllowingStateLoss lets the
                    // commit go through after the state has been saved.
                    FragmentTransaction ft = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.youjiinfo_content_frame, youjiInfoFragment);
                    ft.addToBackStack(youjiInfoFragment.getClass().getName());
                    ft.commitAllowingStateLoss();
                }
            });
            return convertView;
        }

        /**
         * Tries the bean at the same position first, which works when the counts came back in list
         * order, then scans by title "youji_" + id; it returns null when no bean matches.
         */
        private CommentNumBean getCommentNumBean(int position) {
            CommentNumBean commentNumBean = null;
            Youji youji = list.get(position);
            if (position < commentNumBeanArrayList.size()
                    && TextUtils.equals("youji_" + youji.id, commentNumBeanArrayList.get(position).getTitle())) {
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

        /**
         * Same lookup as getCommentNumBean, but it also returns null when the entry or the cache
         * is null.
         */
        private LikeNumBean getLikeNumBean(int position) {
            LikeNumBean likeNumBean = null;
            Youji youji = list.get(position);
            if (youji == null || likeBeanArrayList == null) {
                return likeNumBean;
            }

            if (position < likeBeanArrayList.size()
                    && TextUtils.equals("youji_" + youji.id, likeBeanArrayList.get(position).getTitle())) {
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

        /**
         * Gives the id of the last loaded entry, used as the load-more anchor, or "" when the list
         * is empty; the list must not be null.
         */
        public String getLastId() {
            int size = list.size();
            return size > 0 ? list.get(size - 1).id : "";
        }

        /**
         * Chooses collect or uncollect from youji.collected. Only an exact STATUS_SUCCESS response
         * updates the local flag, the count shown and the checked state; any other status just
         * shows the server message.
         */
        private void doCollect(final Youji youji, final CheckedTextView collectText) {
            String task = "";
            if (youji.collected == 0) {
                task = "/youji/collect";
            } else {
                task = "/youji/uncollect";
            }

            final String taskName = task;
            new HttpHelper(mActivity).post(Request.getRequset(task), "正在提交...",
                    new AbstractHttpListener() {

                        @Override
                        public void doInUI(Request request, Response response) {
                            int status = response.getSuccess();
                            if (status == Constants.STATUS_SUCCESS) {
                                if (taskName.equals("/youji/collect")) {
                                    AppUtils.showMsgCenter(mActivity, "收藏成功");
                                    youji.collected = 1;
                                    youji.collect_num = youji.collect_num + 1;
                                    collectText.setText("" + youji.collect_num);
                                    collectText.setChecked(true);
                                } else {
                                    AppUtils.showMsgCenter(mActivity, "取消成功");
                                    youji.collected = 0;
                                    youji.collect_num = youji.collect_num - 1;
                                    collectText.setText("" + youji.collect_num);
                                    collectText.setChecked(false);
                                }
                            } else {
                                AppUtils.showMsgCenter(mActivity, response.getMsg());
                            }
                        }

                        @Override
                        public TreeMap<String, Object> getParams(Request request) {
                            TreeMap<String, Object> params = new TreeMap<String, Object>();
                            params.put("token", loginUser.tk);
                            params.put("youji_id", youji.id);
                            return params;
                        }
                    });
        }

        /**
         * Toggles the like based on likeNumBean.getIs_like(), so likeNumBean must not be null. On
         * exact STATUS_SUCCESS it adjusts the bean's count and the text view in place, without a
         * new fetch.
         */
        private void doLike(final Youji youji, final LikeNumBean likeNumBean, final CheckedTextView checkedTextView) {
            String task = "";
            if(likeNumBean.getIs_like() == 1)
            {
                task = "/outing/like_sys/cancel";
            }
            else
            {
                task = "/outing/like_sys/like";
            }

            final String taskName = task;
            new HttpHelper(mActivity).post(Request.getRequset(task), "正在提交...",
                    new AbstractHttpListener() {

                        @Override
                        public void doInUI(Request request, Response response) {
                            int status = response.getSuccess();
                            if (status == Constants.STATUS_SUCCESS) {
                                if(taskName.equals("/outing/like_sys/like")){
                                    AppUtils.showMsgCenter(mActivity, "赞成功");
                                    likeNumBean.setIs_like(1);
                                    likeNumBean.setLike_count(likeNumBean.getLike_count() + 1);
                                    checkedTextView.setText(""+likeNumBean.getLike_count());
                                    checkedTextView.setChecked(true);
                                }else{
                                    AppUtils.showMsgCenter(mActivity, "取消成功");
                                    likeNumBean.setIs_like(0);
                                    likeNumBean.setLike_count(likeNumBean.getLike_count() - 1);
                                    checkedTextView.setText(""+likeNumBean.getLike_count());
                                    checkedTextView.setChecked(false);
                                }
                            } else {
                                AppUtils.showMsgCenter(mActivity, response.getMsg());
                            }
                        }

                        @Override
                        public TreeMap<String, Object> getParams(Request request) {
                            TreeMap<String, Object> params = new TreeMap<String, Object>();
                            params.put("token", loginUser.tk);
                            params.put("title", "youji_" + youji.id);
                            params.put("platform", "Android");
                            return params;
                        }
                    });
        }

        /**
         * imageImage is set only for layout types 1, 2 and default, and imagesLayout only for type
         * 3; the other fields are set for every type.
         */
        static final class ViewHolder {
            View itemView;
            ImageView imageImage;

            LinearLayout imagesLayout;
            TextView titleText;
            TextView timeText;

            ImageView youjiTypeNameImage;
            TextView youjiTypeNameText;

            TextView statusTv;
        }

    }

    /**
     * Appends the fetched leader-check beans and redraws, so later pages skip creators whose data
     * is already cached.
     */
    private LeaderCheckInfosGetListener leaderCheckInfosGetListener = new LeaderCheckInfosGetListener() {
        @Override
        public void onGetleaderCheckInfos(List<LeaderCheckBean> leaderCheckBeans) {
            mAdapter.addLeaderCheckInfos(leaderCheckBeans);
            mAdapter.notifyDataSetChanged();
        }
    };

}
