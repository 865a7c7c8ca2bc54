/*
 * Shows a media discovery screen: one network request loads a list of MediaBanner columns.
 * initData splits them into an auto-advancing ViewPager of featured media, taken from banners of
 * type 1, and, for every other banner, a horizontal RecyclerView of column tabs plus a ListView of
 * column rows. The ListView begins with an empty placeholder as tall as the header, and each list
 * scroll moves the header up by the estimated scroll offset, stopping once only the tab strip's
 * height is left. Tapping a tab scrolls the list to that column's row. Pull-to-refresh and the
 * empty and error retry buttons all call getMedias again, whose UI callback stops the pager timer
 * before initData rebuilds the adapters and may start it again.
 */
package com.lordara.lordara.ui.discovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Media;
import com.lordara.lordara.model.MediaBanner;
import com.lordara.lordara.ui.adapter.AbstractViewPagerAdapter;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.base.ScrollTabHolder;
import com.lordara.lordara.ui.feed.PublishActivity;
import com.lordara.lordara.ui.my.MyActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.view.list.OutingListHeader;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class MediaFragment extends BaseFragment implements OnScrollListener,
        ScrollTabHolder, OnPageChangeListener {
    /**
     * Shared instance held in a static field; getInstance creates it on the first call and returns
     * the same object on every later call.
     */
    private static MediaFragment mediaFragment;
    private static AccelerateDecelerateInterpolator sSmoothInterpolator = new AccelerateDecelerateInterpolator();
    private PtrFrameLayout mPullFrame;

    // 定义变量
    private int smartTabHeight;
    /**
     * Full header height, 200 dp plus the tab strip; the placeholder list header and mHeader are
     * both given this height. At density 2.0 it is 400 + 160 = 560 px.
     */
    private int mHeaderHeight;
    /**
     * Distance the header can travel upward, i.e. mHeaderHeight minus smartTabHeight; 400 px at
     * density 2.0.
     */
    private int mMinHeaderHeight;
    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private RecyclerView mRecyclerView;
    private ListView mListView;
    private FrameLayout mHeaderView;
    private View mHeader;
    private PagerAdapter pagerAdapter;
    private GalleryAdapter galleryAdapter;
    private MediaAdapter mAdapter;
    /**
     * Dot views under the pager, one per featured media item and in the same order as the pager
     * pages; rebuilt by initData and recoloured by onPageSelected.
     */
    private List<ImageView> indicators = null;
    /**
     * Timer that advances the pager every 3000 ms. It is non-null only while rotation is running:
     * initData starts it, and onDestroyView and each successful reload cancel it and set it to
     * null.
     */
    private ChangePagerHanlder changePagerHanlder;
    private int mActionBarHeight;
    private int mMinHeaderTranslation;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:HH:ss",
            Locale.getDefault());

    private RectF mRect1 = new RectF();
    private RectF mRect2 = new RectF();

    /**
     * Not synchronized, so it is meant to be called from the main thread.
     */
    public static MediaFragment getInstance() {
        if (mediaFragment == null) {
            mediaFragment = new MediaFragment();
        }
        return mediaFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initView must run before initListener because the listeners are attached to views it
        // looks up. The first load uses POLICY_ON_NET_ERROR, while refreshes and retries use
        // POLICY_NET_ONLY.
        super.onActivityCreated(savedInstanceState);
        initView();
        initListener();
        showLoading();
        getMedias(CachePolicy.POLICY_ON_NET_ERROR);
    }

    @Override
    public void onDestroyView() {
        // Pending rotation messages would otherwise fire after the views are gone and call
        // setCurrentItem on a destroyed pager.
        if (changePagerHanlder != null) {
            changePagerHanlder.removeMessages(0);
            changePagerHanlder = null;
        }
        super.onDestroyView();
    }

    /**
     * Finds the views and fixes the header geometry. Every height here is derived from
     * AppUtils.getDensity(), so the placeholder and the header match in pixels.
     */
    protected void initView() {
        viewPager = (ViewPager) mainView.findViewById(R.id.viewpager);
        indicatorLayout = (LinearLayout) mainView.findViewById(R.id.indicator);
        indicators = new ArrayList<>();

        mRecyclerView = (RecyclerView) mainView
                .findViewById(R.id.recyclerview_horizontal);
        // Linkage with list
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                mActivity);
        // The tab RecyclerView scrolls sideways, so its manager is set to horizontal before it is
        // attached.
        linearLayoutManager.setOrientation(OrientationHelper.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mPullFrame = (PtrFrameLayout) mainView.findViewById(R.id.pull_frame);
        // Horizontal swipes on the pager or the tab strip then do not also start a
        // pull-to-refresh.
        mPullFrame.disableWhenHorizontalMove(true);
        OutingListHeader mPtrClassicHeader = new OutingListHeader(getContext());
        mPullFrame.setHeaderView(mPtrClassicHeader);
        // The same OutingListHeader is both the drawn header and a UI handler, so it gets the pull
        // and refresh state callbacks it animates.
        mPullFrame.addPtrUIHandler(mPtrClassicHeader);

        mListView = (ListView) mainView.findViewById(R.id.list_view);

        smartTabHeight = (int) (80 * AppUtils.getDensity());
        mHeaderHeight = (int) (200 * AppUtils.getDensity() + smartTabHeight);

        LinearLayout placeHolderView = new LinearLayout(getActivity());
        // List position 0 is this empty placeholder, so data rows start at position 1 and begin
        // below the header area; GalleryAdapter's click adds 1 for this reason.
        mListView.addHeaderView(placeHolderView);
        placeHolderView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, mHeaderHeight));

        mMinHeaderHeight = mHeaderHeight - smartTabHeight;
        // Negative bound for the header's translationY; at density 2.0 the header can move up at
        // most 400 px, leaving the 160 px tab strip on screen.
        mMinHeaderTranslation = -mMinHeaderHeight;

        mHeaderView = (FrameLayout) mainView.findViewById(R.id.header_view);
        mHeader = mainView.findViewById(R.id.header);
        mHeader.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, mHeaderHeight));
    }

    /**
     * Splits the loaded banners. Every node of each type-1 banner is added to the pager list, in
     * order; every other banner becomes a tab and a list row. Both row adapters get the same
     * listMedias instance, so tab index i and list data row i refer to the same banner.
     */
    private void initData(List<MediaBanner> list) {
        List<Media> pagerMedias = new ArrayList<Media>();
        List<MediaBanner> listMedias = new ArrayList<MediaBanner>();
        for (int i = 0; i < list.size(); i++) {
            MediaBanner mb = list.get(i);
            if (mb.type == 1) {
                pagerMedias.addAll(mb.nodes);
            } else {
                listMedias.add(mb);
            }
        }
        // AppUtils.getMediaHeight() is used as the width, height and left margin of each dot.
        int paddingIndicator = AppUtils.getMediaHeight();
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                paddingIndicator, paddingIndicator);
        ll.setMargins(paddingIndicator, 0, 0, 0);
        pagerAdapter = new ViewPagerAdapter(mActivity, pagerMedias);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // 顶部滚动时的索引
        indicatorLayout.removeAllViews();
        indicators.clear();
        for (int i = 0; i < pagerMedias.size(); i++) {
            ImageView imageView = new ImageView(mActivity);
            imageView.setBackgroundResource(R.drawable.round_greylittle);
            // Only the first dot starts green, matching the pager's initial page 0.
            if (i == 0)
                imageView.setBackgroundResource(R.drawable.round_green);
            indicators.add(imageView);
            indicatorLayout.addView(imageView, ll);
        }
        // 添加列表适配器
        galleryAdapter = new GalleryAdapter(mActivity, listMedias);
        mRecyclerView.setAdapter(galleryAdapter);
        mAdapter = new MediaAdapter(mActivity, listMedias);
        mListView.setAdapter(mAdapter);
        // 启动handler
        if (changePagerHanlder == null && pagerMedias.size() > 0) {
            changePagerHanlder = new ChangePagerHanlder();
            changePagerHanlder.sendEmptyMessageDelayed(0, 3000);
        }
    }

    /**
     * Returns text with an absolute pixel size applied to characters [start, end).
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of the span. For
     * example, ("12:30", 0, 2, 40) draws "12" at 40 px and leaves ":30" at the view's size.
     */
    public SpannableString getSizeSpanUsePx(String text, int start, int end,
            int pxSize) {
        SpannableString ss = new SpannableString(text);
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(pxSize); // px
        ss.setSpan(ass, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    private OnClickListener mClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.left_button: {// add activity

                Intent intent = new Intent(mActivity, PublishActivity.class);
                mActivity.startActivity(intent);
                break;
            }
            case R.id.right_button: {// my activity
                Intent intent = new Intent(mActivity, MyActivity.class);
                mActivity.startActivity(intent);
                break;
            }

            }
        }
    };

    /**
     * Scroll callbacks from the list drive the header translation; the pull handler decides when
     * pull-to-refresh may start and what it loads.
     */
    private void initListener() {
        mListView.setOnScrollListener(this);
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Refreshes go to the network only; the callback in getMedias calls
                // refreshComplete on both success and failure, which ends the pull animation.
                getMedias(CachePolicy.POLICY_NET_ONLY);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                    View content, View header) {
                // Checks mListView rather than the content view, so a pull only starts when the
                // list itself is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        mListView, header);
            }
        });
    }

    public void refreshComplete() {
        mPullFrame.refreshComplete();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Marks the dot for the selected page green and every other dot grey. For example, position 2
     * of 4 leaves dots 0, 1 and 3 grey.
     */
    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < indicators.size(); i++) {
            indicators.get(i).setBackgroundResource(R.drawable.round_green);
            if (position != i) {
                indicators.get(i)
                        .setBackgroundResource(R.drawable.round_greylittle);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Forwards to the ScrollTabHolder variant with pager position 0.
        onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, 0);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount, int pagerPosition) {
        // Moves the header up by the list's scroll offset, capped at mMinHeaderTranslation. At
        // density 2.0, a scroll of 150 px gives translation -150, while a scroll of 500 px is
        // capped at -400, so the 160 px tab strip stays visible.
        int scrollY = getScrollY(view);
        ViewHelper.setTranslationY(mHeader,
                Math.max(-scrollY, mMinHeaderTranslation));
    }

    @Override
    public void adjustScroll(int scrollHeight) {
    }

    /**
     * Estimates how far the list has scrolled, in pixels, from its first visible child, since
     * ListView has no direct scroll offset. It returns 0 when the list has no children.
     */
    public int getScrollY(AbsListView view) {
        int scrollY = 0;
        View child = view.getChildAt(0);
        if (child != null) {
            int firstVisiblePosition = view.getFirstVisiblePosition();
            int top = child.getTop();

            int headerHeight = 0;
            // While the placeholder is the first visible item, its own top offset is the whole
            // scroll, so the header height is only added from position 1 on.
            if (firstVisiblePosition >= 1) {
                headerHeight = mHeaderHeight;
            }

            // Every item above is counted at the first visible child's height. For example,
            // position 0 with top -150 gives 150, and position 2 with top -50, a child height of
            // 300 and a header of 560 gives 50 + 600 + 560 = 1210.
            scrollY = -top + firstVisiblePosition * child.getHeight()
                    + headerHeight;
        }
        return scrollY;
    }

    public static float clamp(float value, float max, float min) {
        return Math.max(Math.min(value, min), max);
    }

    private void interpolate(View view1, View view2, float interpolation) {
        getOnScreenRect(mRect1, view1);
        getOnScreenRect(mRect2, view2);

        float scaleX = 1.0F + interpolation
                * (mRect2.width() / mRect1.width() - 1.0F);
        float scaleY = 1.0F + interpolation
                * (mRect2.height() / mRect1.height() - 1.0F);
        float translationX = 0.5F * (interpolation
                * (mRect2.left + mRect2.right - mRect1.left - mRect1.right));
        float translationY = 0.5F * (interpolation
                * (mRect2.top + mRect2.bottom - mRect1.top - mRect1.bottom));

        ViewHelper.setTranslationX(view1, translationX);
        ViewHelper.setTranslationY(view1,
                translationY - ViewHelper.getTranslationY(mHeader));
        ViewHelper.setScaleX(view1, scaleX);
        ViewHelper.setScaleY(view1, scaleY);
    }

    private RectF getOnScreenRect(RectF rect, View view) {
        rect.set(view.getLeft(), view.getTop(), view.getRight(),
                view.getBottom());
        return rect;
    }

    /**
     * Hands the pull frame to BaseFragment as the view that showLoading, showEmpty and showError
     * work against.
     */
    @Override
    protected View getLoadingTargetView() {
        return mPullFrame;
    }

    /**
     * Posts to the column list endpoint. doInBackground parses the response off the UI thread into
     * the fields list and listSize, which doInUI then reads to update the views.
     */
    private void getMedias(CachePolicy cachePolicy) {
        new HttpHelper(mActivity).post(Request.getRequset("/outing/media/column_list"),
                cachePolicy, new AbstractHttpListener() {
            List<MediaBanner> list;
            int listSize;

            @Override
            public void doInBackground(Request request, Response response) {
                // A status at or above STATUS_SUCCESS is parsed. A null parse becomes an empty
                // list so listSize is 0 and not a null dereference. On other statuses listSize
                // stays 0.
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    list = response.listFrom(MediaBanner.class,
                            "column_list");
                    if(list == null) {
                        list = new ArrayList<>();
                    }
                    listSize = list.size();
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                // The timer is cancelled before initData so the new pager gets a fresh timer
                // instead of sharing the old one's messages.
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    if (changePagerHanlder != null) {
                        changePagerHanlder.removeMessages(0);
                        changePagerHanlder = null;
                    }
                    if (listSize > 0) {
                        initData(list);
                        hideLoading();
                    } else {
                        // A successful response with no columns shows the empty state, whose retry
                        // reloads from the network.
                        showEmpty();
                    }
                    mPullFrame.refreshComplete();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                    mPullFrame.refreshComplete();
                    // An error view replaces the screen only when nothing is shown yet; existing
                    // rows stay visible after a failed refresh.
                    if (mAdapter == null || mAdapter.getCount() == 0) {
                        showError();
                    }
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                // A TreeMap keeps the parameters sorted by key: "platform" comes before "token".
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("token", loginUser.tk);
                params.put("platform", "Android");
                return params;
            }

        });

    }

    /**
     * Shows BaseFragment's error state with a retry that shows loading again and reloads from the
     * network only.
     */
    public void showError() {
        super.showError(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showLoading();
                getMedias(CachePolicy.POLICY_NET_ONLY);
            }
        });

    }

    /**
     * Same retry behaviour as showError, used when the request succeeds but returns no columns.
     */
    public void showEmpty() {
        super.showEmpty(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getMedias(CachePolicy.POLICY_NET_ONLY);
            }
        });

    }

    /**
     * One row per non-pager banner: a column title, up to three media slots (the large banner and
     * two smaller items), and a more button.
     */
    class MediaAdapter extends SimpleBaseAdapter<MediaBanner> {

        public MediaAdapter(Activity context, List<MediaBanner> list) {
            super(context, list);
        }

        @Override
        public int getCount() {
            // A null list gives zero rows instead of throwing.
            int count = 0;
            if (list != null) {
                count = list.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // Row views are recycled. The holder is created once per inflated row, kept in the
            // view's tag, and found again by getTag on reuse.
            ViewHolder holder;
            final MediaBanner banner = list.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mActivity, R.layout.item_media, null);
                holder.bannerLayout = convertView
                        .findViewById(R.id.banner_layout);
                holder.item1Layout = convertView
                        .findViewById(R.id.item1_layout);
                holder.item2Layout = convertView
                        .findViewById(R.id.item2_layout);

                holder.bannerImage = (ImageView) convertView
                        .findViewById(R.id.banner_image);
                holder.item1Image = (ImageView) convertView
                        .findViewById(R.id.item1_image);
                holder.item2Image = (ImageView) convertView
                        .findViewById(R.id.item2_image);
                holder.titleText = (TextView) convertView
                        .findViewById(R.id.title_text);
                holder.bannerTitleText = (TextView) convertView
                        .findViewById(R.id.banner_title_text);
                holder.item1TitleText = (TextView) convertView
                        .findViewById(R.id.item1_title_text);
                holder.item2TitleText = (TextView) convertView
                        .findViewById(R.id.item2_title_text);
                holder.bannerTimeText = (TextView) convertView
                        .findViewById(R.id.banner_time_text);
                holder.item1TimeText = (TextView) convertView
                        .findViewById(R.id.item1_time_text);
                holder.item2TimeText = (TextView) convertView
                        .findViewById(R.id.item2_time_text);
                holder.moreButton = (TextView) convertView
                        .findViewById(R.id.more_button);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Splits on a literal "||", since a bare | is alternation in a regex, and shows the
            // second-to-last part. For "A||B" the row title is "A"; GalleryAdapter shows the last
            // part, "B", on the tab.
            String[] titleArgs = banner.title.trim().split("[|][|]");
            // Titles with no "||" split into one part and clear the text.
            if(titleArgs.length >= 2) {
                holder.titleText.setText(titleArgs[titleArgs.length-2]);
            } else {
                holder.titleText.setText("");
            }
            if (banner.nodes != null) {
                // Nodes 0, 1 and 2 fill the banner, item1 and item2 slots; any node past index 2
                // is not shown in the row.
                for (int i = 0; i < banner.nodes.size(); i++) {
                    Media media = banner.nodes.get(i);
                    if (i == 0) {
                        ImageCacheUtil.bindImage(mActivity, holder.bannerImage,
                                media.background, R.drawable.lordara_item_bg);
                        holder.bannerTitleText.setText(media.title);
                        holder.bannerTimeText
                                .setText(TimeUtil.getVideoShowTime(media.time_size * 1000L));
                    } else if (i == 1) {
                        ImageCacheUtil.bindImage(mActivity, holder.item1Image,
                                media.background, R.drawable.lordara_item_bg);
                        holder.item1TitleText.setText(media.title);
                        holder.item1TimeText
                                .setText(TimeUtil.getVideoShowTime(media.time_size * 1000L));
                    } else if (i == 2) {
                        ImageCacheUtil.bindImage(mActivity, holder.item2Image,
                                media.background, R.drawable.lordara_item_bg);
                        holder.item2TitleText.setText(media.title);
                        holder.item2TimeText
                                .setText(TimeUtil.getVideoShowTime(media.time_size * 1000L));
                    }
                }
            }
            // Case 1 deliberately falls through into case 2, so slots 1 and 2 are both reset
            // to the placeholder. With two nodes only slot 2 is reset. With zero or null nodes,
            // case 0 falls through and all three slots are reset.
            int nodeCount = banner.nodes != null ? banner.nodes.size() : 0;
            if (nodeCount < 3) {
                switch (nodeCount) {
                case 0:
                    ImageCacheUtil.bindImage(mActivity, holder.bannerImage,
                            null, R.drawable.lordara_item_bg);
                    holder.bannerTitleText.setText("");
                    holder.bannerTimeText.setText("");
                case 1:
                    ImageCacheUtil.bindImage(mActivity, holder.item1Image,
                            null, R.drawable.lordara_item_bg);
                    holder.item1TitleText.setText("");
                    holder.item1TimeText.setText("");
                case 2:
                    ImageCacheUtil.bindImage(mActivity, holder.item2Image,
                            null, R.drawable.lordara_item_bg);
                    holder.item2TitleText.setText("");
                    holder.item2TimeText.setText("");
                    break;
                default:
                }
            }
            // A new listener is made for each bind and closes over this position's banner, so a
            // recycled row opens the banner it now shows.
            OnClickListener onClickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {

                    switch (v.getId()) {
                    case R.id.more_button: {
                        Intent intent = new Intent(mActivity,
                                MediaGridActivity.class);
                        // The activity gets the column id and the full, unsplit title.
                        intent.putExtra("columnId", banner.id);
                        intent.putExtra("title", banner.title);
                        mActivity.startActivity(intent);
                    }
                        break;
                    case R.id.banner_layout: {
                        // The size check keeps a tap on an empty slot from indexing past the end
                        // of nodes; such a tap opens nothing.
                        if (banner.nodes != null && banner.nodes.size() > 0) {
                            Intent intent = new Intent(mActivity,
                                    IqiyiWebViewActivity.class);
                            String iqiyiData = banner.nodes.get(0).node_video;
                            intent.putExtra("iqiyiData", iqiyiData);
                            mActivity.startActivity(intent);
                        }
                    }
                        break;
                    case R.id.item1_layout: {
                        if (banner.nodes != null && banner.nodes.size() > 1) {
                            Intent intent = new Intent(mActivity,
                                    IqiyiWebViewActivity.class);
                            String iqiyiData = banner.nodes.get(1).node_video;
                            intent.putExtra("iqiyiData", iqiyiData);
                            mActivity.startActivity(intent);
                        }
                    }
                        break;
                    case R.id.item2_layout: {
                        if (banner.nodes != null && banner.nodes.size() > 2) {
                            Intent intent = new Intent(mActivity,
                                    IqiyiWebViewActivity.class);
                            String iqiyiData = banner.nodes.get(2).node_video;
                            intent.putExtra("iqiyiData", iqiyiData);
                            mActivity.startActivity(intent);
                        }
                    }
                        break;

                    }
                }
            };
            holder.moreButton.setOnClickListener(onClickListener);
            holder.bannerLayout.setOnClickListener(onClickListener);
            holder.item1Layout.setOnClickListener(onClickListener);
            holder.item2Layout.setOnClickListener(onClickListener);
            return convertView;
        }

        class ViewHolder {
            private View bannerLayout;
            private View item1Layout;
            private View item2Layout;

            private ImageView bannerImage;
            private ImageView item1Image;
            private ImageView item2Image;

            private TextView titleText;
            private TextView bannerTitleText;
            private TextView item1TitleText;
            private TextView item2TitleText;

            private TextView bannerTimeText;
            private TextView item1TimeText;
            private TextView item2TimeText;

            private TextView moreButton;
        }

    }

    /**
     * One page per featured Media item, each with an image, title, duration and a play button that
     * opens that item's node_video.
     */
    class ViewPagerAdapter extends
            AbstractViewPagerAdapter<Media> {
        private Activity mActivity;

        public ViewPagerAdapter(Activity activity, List<Media> medias) {
            super(medias);
            this.mActivity = activity;
        }

        @Override
        public View newView(int position) {
            // Each page is inflated without a parent; AbstractViewPagerAdapter adds it to the
            // pager.
            View rootLayout = (View) LayoutInflater.from(mActivity).inflate(
                    R.layout.pager_video, null);
            ImageView videoImage = (ImageView) rootLayout
                    .findViewById(R.id.video_image);
            ImageView playButton = (ImageView) rootLayout
                    .findViewById(R.id.video_play_button);
            TextView titleText = (TextView) rootLayout
                    .findViewById(R.id.title_text);
            TextView timeText = (TextView) rootLayout
                    .findViewById(R.id.time_text);

            // The media is final so the play listener below opens this page's node_video.
            final Media media = mData.get(position);
            ImageCacheUtil.bindImage(mActivity, videoImage, media.background,
                    R.drawable.lordara_item_bg);
            titleText.setText(media.title);
            timeText.setText(TimeUtil.getVideoShowTime(media.time_size * 1000L));
            playButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity,
                            IqiyiWebViewActivity.class);
                    String iqiyiData = media.node_video;
                    intent.putExtra("iqiyiData", iqiyiData);
                    mActivity.startActivity(intent);
                }
            });
            return rootLayout;
        }

    }

    /**
     * Runs on the thread that created it, here the main thread from doInUI, so it can change the
     * pager directly. Each message moves one page ahead and posts the next one, keeping one
     * message pending.
     */
    class ChangePagerHanlder extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // cycle through all pages, not only the instantiated child views
            int pageCount = pagerAdapter.getCount();
            if (pageCount > 0) {
                // Wraps from the last page to the first; with 4 pages, current item 3 becomes (3 +
                // 1) % 4 = 0.
                int changePosition = (viewPager.getCurrentItem() + 1) % pageCount;
                viewPager.setCurrentItem(changePosition);
                changePagerHanlder.sendEmptyMessageDelayed(0, 3000);
            }
        }
    }

    /**
     * Horizontal tabs, one per list column, in the same order as MediaAdapter's rows.
     */
    class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mImg;
            TextView mTxt;
            CheckedTextView mCheck;

            public ViewHolder(View itemView) {
                super(itemView);
            }

        }

        private LayoutInflater mInflater;
        private List<MediaBanner> banners;
        /**
         * Index kept for the checked tab; setCheckPosition redraws every item when it changes.
         */
        private int checkPosition;

        public void setCheckPosition(int checkPosition) {
            this.checkPosition = checkPosition;
            this.notifyDataSetChanged();
        }

        public int getCheckPosition() {
            return this.checkPosition;
        }

        public GalleryAdapter(Context context, List<MediaBanner> banners) {
            mInflater = LayoutInflater.from(context);
            this.banners = banners;
        }

        @Override
        public int getItemCount() {
            return banners.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View view = mInflater.inflate(R.layout.item_video_nav, viewGroup,
                    false);
            ViewHolder viewHolder = new ViewHolder(view);
            viewHolder.mImg = (ImageView) view.findViewById(R.id.item_image);
            viewHolder.mTxt = (TextView) view.findViewById(R.id.item_text);
            viewHolder.mCheck = (CheckedTextView) view
                    .findViewById(R.id.item_check);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            // mActivity here is MediaFragment's activity field, not one passed to this adapter.
            MediaBanner banner = banners.get(position);
            ImageCacheUtil.bindImage(mActivity, viewHolder.mImg,
                    banner.logo);
            String[] titleArgs = banner.title.trim().split("[|][|]");
            if(titleArgs.length >= 2) {
                viewHolder.mTxt.setText(titleArgs[titleArgs.length-1]);
            } else {
                viewHolder.mTxt.setText("");
            }
            OnClickListener onClickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tab position + 1 skips the placeholder list header, so tab 2 scrolls to list
                    // position 3. The smartTabHeight offset puts the row just below the tab strip.
                    mListView.setSelectionFromTop(position+1, smartTabHeight);
                }
            };
            viewHolder.mCheck.setOnClickListener(onClickListener);
        }
    }

}
