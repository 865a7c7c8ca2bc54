/*
 * Builds a profile screen: the logged-in user's avatar, background and follow and fan counts sit
 * in a tall header above a two-page pager of list fragments. Each page reports its list scroll
 * through onScroll, which slides the header up to a fixed floor, fades in a dark overlay and shows
 * the title near full collapse. Pull-to-refresh is allowed only while the current list is at its
 * top, and the refresh is handed to that page's fragment. Fields from loginUser are shown at once
 * and are then refreshed by a request using a cache-before-and-after policy. EventBus events are
 * forwarded to the page fragments or change the stored background.
 */
package com.lordara.lordara.ui.my;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.AlphaForegroundColorSpan;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.ButtonDoubleClickListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.active.MyJourneyListActivity;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.base.ScrollTabHolder;
import com.lordara.lordara.ui.base.ScrollTabHolderFragment;
import com.lordara.lordara.ui.feed.PublishActivity;
import com.lordara.lordara.ui.msg.FollowListActivity;
import com.lordara.lordara.ui.user.UserFeedActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.AttProgressView;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.TreeMap;

/**
 * Acts as the ScrollTabHolder that every page reports to, and as the pager's page-change listener;
 * its own adjustScroll does nothing.
 */
public class MyCenterFragment extends BaseFragment implements ScrollTabHolder, ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;

    private View mHeader;
    private ImageView mHeaderImage;

    private int mHeaderHeight;
    private int mMinHeaderHeight;
    private int mActionBarHeight;
    private int mMinHeaderTranslation;
    /**
     * Reused buffers that getOnScreenRect fills inside interpolate, so no rectangle is allocated
     * per frame.
     */
    private RectF mRect1 = new RectF();
    private RectF mRect2 = new RectF();

    private TextView titleText;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageView userHeadImage;
    private TextView attText;
    private TextView followText;
    private TextView usernameText;
    private TextView feedButton;
    private TextView activeButton;
    private TextView albumButton;
    private View desView;

    private SmartTabLayout viewPagerTab;
    private FrameLayout mHeaderView;
    private AlphaForegroundColorSpan mAlphaForegroundColorSpan;
    private SpannableString mTitleSpannableString;

    private PtrFrameLayout mPullFrame;
    private AttProgressView attView;
    private RadioButton centerRadio;

    private static AccelerateDecelerateInterpolator sSmoothInterpolator = new AccelerateDecelerateInterpolator();

    /**
     * The radio button is kept in a plain field, not in the arguments bundle, so a fragment
     * rebuilt by the system through the no-argument constructor has it as null; initListener
     * checks for this.
     */
    public static MyCenterFragment getInstance(RadioButton cnterRadio) {
        MyCenterFragment fragment = new MyCenterFragment();
        fragment.centerRadio = cnterRadio;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mycenter, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration is undone in onDestroy; the handlers below cannot fire before the views
        // exist, because initView runs after this in the same call.
        EventBus.getDefault().register(this);

        initView();
        initListener();

        showLoading();
        // Posting delays the data binding until the current callback returns, so the loading view
        // from showLoading can appear first. The cached loginUser is drawn immediately, and then a
        // server refresh is requested.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initUserData(loginUser);
                getUserInfo(CachePolicy.POLICY_BEFORE_AND_AFTER_NET);
                hideLoading();
            }
        });
    }

    /**
     * Assigned by PagerAdapter in getItem or instantiateItem and null until the pager builds that
     * page. The refresh, page-select and event handlers all dereference these fields.
     */
    MyCenterListFragment fragment0;
    MyCenterListFragment fragment1;

    protected void initView() {
        mPullFrame = (PtrFrameLayout) mainView.findViewById(R.id.pull_frame);
        // Stops a horizontal swipe between pages from being taken as a pull-down.
        mPullFrame.disableWhenHorizontalMove(true);
        MaterialHeader header = new MaterialHeader(mActivity);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 15 dp converted to pixels; at density 2.0 this is 30 px above and below the header.
        int padding = (int) (15 * AppUtils.getDensity());
        header.setPadding(0, padding, 0, padding);
        header.setPtrFrameLayout(mPullFrame);
        // Keeps the list content fixed while the refresh header is pulled down over it.
        mPullFrame.setPinContent(true);
        mPullFrame.setDurationToCloseHeader(500);
        mPullFrame.setHeaderView(header);
        mPullFrame.addPtrUIHandler(header);

        titleText = (TextView) mainView.findViewById(R.id.title_text);
        leftButton = (ImageButton) mainView.findViewById(R.id.left_button);
        rightButton = (ImageButton) mainView.findViewById(R.id.right_button);
        userHeadImage = (ImageView) mainView.findViewById(R.id.head_image);
        attText = (TextView) mainView.findViewById(R.id.att_text);
        attView = (AttProgressView) mainView.findViewById(R.id.att_view);
        followText = (TextView) mainView.findViewById(R.id.follow_text);
        usernameText = (TextView) mainView.findViewById(R.id.username_text);
        feedButton = (TextView) mainView.findViewById(R.id.feed_button);
        albumButton = (TextView) mainView.findViewById(R.id.album_button);
        activeButton = (TextView) mainView.findViewById(R.id.active_button);

        int smartTabHeight = (int) (40 * AppUtils.getDensity());
        // The header is four fifths of the screen width plus a 40 dp tab strip. At width 1080 and
        // density 3, the tab is 120 px and the header is 864 + 120 = 984 px. If top_bar_height
        // were 144 px, mMinHeaderTranslation would be -864 + 144 = -720. The fully collapsed
        // header then leaves 264 px showing, which is the top bar plus the tabs.
        mHeaderHeight = (AppUtils.getScreenWidth()) * 4 / 5 + smartTabHeight;
        mMinHeaderHeight = mHeaderHeight - smartTabHeight;//smartTabHeight是Tab页所占的动画要折掉的高度
        mMinHeaderTranslation = -mMinHeaderHeight + getActionBarHeight();
        desView = mainView.findViewById(R.id.des_view);

        mHeaderView = (FrameLayout) mainView.findViewById(R.id.header_view);
        mHeaderImage = (ImageView) mainView.findViewById(R.id.header_image);
        mHeader = mainView.findViewById(R.id.header);
        // The height is set explicitly so the laid-out header matches mHeaderHeight, which
        // getScrollY and onPageSelected rely on.
        mHeader.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));

        viewPagerTab = (SmartTabLayout) mainView.findViewById(R.id.viewpagertab);
        mViewPager = (ViewPager) mainView.findViewById(R.id.pager);
        // With only two pages, both stay attached, so a page keeps its scroll position and its
        // fields stay valid while the other page is shown.
        mViewPager.setOffscreenPageLimit(2);
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        // Every page fragment the adapter creates gets this fragment as its scroll listener.
        mPagerAdapter.setTabHolderScrollingContent(this);
        mViewPager.setAdapter(mPagerAdapter);
        viewPagerTab.setViewPager(mViewPager);
        // The listener goes on the tab layout, which relays the pager's page events; this keeps
        // the tab indicator and onPageSelected in step.
        viewPagerTab.setOnPageChangeListener(this);

        // The title text is built once from the username at setup, and a null name becomes empty.
        // Later user refreshes do not rebuild it.
        mTitleSpannableString = new SpannableString(loginUser.un == null ? "" : loginUser.un);
        mAlphaForegroundColorSpan = new AlphaForegroundColorSpan(Color.WHITE);
    }

    private void initUserData(User user) {
        // A gender value of 1 picks the "womanMedia" placeholder key; any other value picks
        // "manMedia".
        ImageCacheUtil.bindImage(mActivity, userHeadImage, user.iu, user.ug == 1 ? "womanMedia" : "manMedia");
        mHeaderImage.setImageResource(AppUtils.getImageResourceById(mActivity, user.ub));
        usernameText.setText(user.un);

        int fontSize = (int) (8 * AppUtils.getDensity());
        // The count and the label are split by a newline, and only the label is shrunk. For fc =
        // 12 the string is "12\n关注", the label starts at index 3 and ends at 5, and the count
        // keeps the TextView's own size.
        String attStr = user.fc + "\n关注";
        String sizeAttString = "关注";
        int attStart = attStr.indexOf(sizeAttString);
        int attEnd = attStart + sizeAttString.length();
        SpannableString attSpan = getSizeSpanUsePx(attStr, attStart, attEnd, fontSize);
        attText.setText(attSpan);

        String followStr = user.fdc + "\n粉丝";
        String sizefollowString = "粉丝";
        int followStart = followStr.indexOf(sizefollowString);
        int followEnd = followStart + sizefollowString.length();
        SpannableString followSpan = getSizeSpanUsePx(followStr, followStart, followEnd, fontSize);
        followText.setText(followSpan);
    }

    /**
     * Wraps str and applies an absolute pixel size over the range from start up to end, excluding
     * end. Text typed at either edge does not inherit the size.
     */
    public SpannableString getSizeSpanUsePx(String str, int start, int end, int pxSize) {
        SpannableString ss;
        ss = new SpannableString(str);
        ss.setSpan(new AbsoluteSizeSpan(pxSize), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    private void initListener() {
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves every clickable view and dispatches on the view id.
                switch (v.getId()) {
                    case R.id.header_image:
                        Intent intent0 = new Intent(mActivity, BackgroundActivity.class);
                        mActivity.startActivity(intent0);
                        break;
                    case R.id.right_button:
                    // The right title button and the avatar both open the same screen.
                    case R.id.head_image:
                        Intent intent1 = new Intent(mActivity, MyActivity.class);
                        mActivity.startActivity(intent1);
                        break;
                    case R.id.left_button:
                        Intent intent2 = new Intent(mActivity, PublishActivity.class);
                        mActivity.startActivity(intent2);
                        break;
                    case R.id.feed_button:
                        Intent intent = new Intent(mActivity, UserFeedActivity.class);
                        intent.putExtra("user", loginUser);
                        mActivity.startActivity(intent);
                        break;
                    case R.id.att_text:
                        Intent intent3 = new Intent(mActivity, FollowListActivity.class);
                        intent3.putExtra("ui", loginUser.ui);
                        // Type 1 asks FollowListActivity for the follow list of this user id; the
                        // fans case below sends type 2.
                        intent3.putExtra("type", 1);
                        startActivity(intent3);
                        break;
                    case R.id.follow_text:
                        Intent intent4 = new Intent(mActivity, FollowListActivity.class);
                        intent4.putExtra("ui", loginUser.ui);
                        intent4.putExtra("type", 2);
                        startActivity(intent4);
                        break;
                    case R.id.active_button:
                        Intent intent5 = new Intent(mActivity, MyJourneyListActivity.class);
                        mActivity.startActivity(intent5);
                        break;
                    case R.id.mycenter_tab_text:
                        // The first tab selects page 0 and any other tab selects page 1.
                        if (v == viewPagerTab.getTabAt(0)) {
                            mViewPager.setCurrentItem(0);
                        } else {
                            mViewPager.setCurrentItem(1);
                        }
                        break;
                }
            }
        };
        // Setting even a null click listener marks the view clickable, so the top bar consumes
        // taps instead of letting them reach views beneath it.
        mainView.findViewById(R.id.top_layout).setOnClickListener(null);
        leftButton.setOnClickListener(buttonClickListener);
        rightButton.setOnClickListener(buttonClickListener);
        userHeadImage.setOnClickListener(buttonClickListener);
        followText.setOnClickListener(buttonClickListener);
        attText.setOnClickListener(buttonClickListener);
        feedButton.setOnClickListener(buttonClickListener);
        albumButton.setOnClickListener(buttonClickListener);
        activeButton.setOnClickListener(buttonClickListener);
        mHeaderImage.setOnClickListener(buttonClickListener);
        if (centerRadio != null) {
            centerRadio.setOnTouchListener(new ButtonDoubleClickListener() {
                @Override
                public void onDoubleClick() {

                }
            });
        }

        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The pull is delegated to whichever page is showing; that fragment's work ends
                // the animation through refreshComplete.
                if (mViewPager.getCurrentItem() == 0) {
                    fragment0.startRefresh();
                } else {
                    fragment1.startRefresh();
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Reflects the last scroll report from the visible page, so a pull starts only
                // when its list is at or above the top.
                return canRefresh;
            }
        });
    }

    /**
     * Closes the pull header; public so that page fragments can end the refresh they were asked to
     * start.
     */
    public void refreshComplete() {
        mPullFrame.refreshComplete();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Lines up the newly shown list with the header's visible height: for a 984 px header
        // translated by -720, that is 264. valueAt takes an index, not a key, and it matches the
        // page number here only because the adapter puts both keys 0 and 1 into the array.
        SparseArrayCompat<ScrollTabHolder> scrollTabHolders = mPagerAdapter.getScrollTabHolders();
        ScrollTabHolder currentHolder = scrollTabHolders.valueAt(position);
        currentHolder.adjustScroll((int) (mHeader.getHeight() + ViewHelper.getTranslationY(mHeader)));
        // Page 1 is told to load every time it is selected; page 0 gets no such call here.
        if (position == 1) {
            fragment1.startLoadData();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Starts false, so no pull is accepted until the visible list has reported a scroll.
     */
    private boolean canRefresh;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
        // Reports from the hidden page are ignored, so only the visible list moves the header.
        if (mViewPager.getCurrentItem() == pagePosition) {
            int scrollY = getScrollY(view);
            if (scrollY <= 0) {
                canRefresh = true;
            } else {
                canRefresh = false;
            }
            // The header follows the list but stops at the floor. A scrollY of 300 gives -300, and
            // a scrollY of 1000 gives -1000, which is raised to -720.
            ViewHelper.setTranslationY(mHeader, Math.max(-scrollY, mMinHeaderTranslation));
            // ratio is how far the header has collapsed: -300 / -720 ≈ 0.42 passes an alpha of
            // about 0.58. A list scrolled above the top gives a positive translation, which clamps
            // the ratio to 0.
            float ratio = clamp(ViewHelper.getTranslationY(mHeader) / mMinHeaderTranslation, 0.0F, 1.0F);
            setTitleAlpha(clamp(1.0F - ratio, 0.0F, 1.0F));
        }
    }

    /**
     * The second parameter acts as the lower bound and the third as the upper bound:
     * clamp(1.4F, 0.0F, 1.0F) returns 1.0 and clamp(-0.2F, 0.0F, 1.0F) returns 0.0.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(Math.min(value, max), min);
    }

    /**
     * Scales and shifts view1 toward view2's size and center by the given fraction. At 0 the view
     * is unchanged; at 1 its size matches view2 and its center lies on view2's center. The
     * header's own translation is subtracted from the vertical shift.
     */
    private void interpolate(View view1, View view2, float interpolation) {
        getOnScreenRect(mRect1, view1);
        getOnScreenRect(mRect2, view2);

        // A width ratio of 2 with interpolation 0.5 gives scaleX 1 + 0.5 × (2 − 1) = 1.5.
        float scaleX = 1.0F + interpolation * (mRect2.width() / mRect1.width() - 1.0F);
        float scaleY = 1.0F + interpolation * (mRect2.height() / mRect1.height() - 1.0F);
        float translationX = 0.5F * (interpolation * (mRect2.left + mRect2.right - mRect1.left - mRect1.right));
        float translationY = 0.5F * (interpolation * (mRect2.top + mRect2.bottom - mRect1.top - mRect1.bottom));

        ViewHelper.setTranslationX(view1, translationX);
        ViewHelper.setTranslationY(view1, translationY - ViewHelper.getTranslationY(mHeader));
        ViewHelper.setScaleX(view1, scaleX);
        ViewHelper.setScaleY(view1, scaleY);
    }

    /**
     * Uses the view's layout bounds relative to its parent, so any translation or scale already
     * applied to the view is not counted.
     */
    private RectF getOnScreenRect(RectF rect, View view) {
        rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        return rect;
    }

    /**
     * A no-op, because this fragment holds the header rather than a list; the page fragments do
     * the real adjusting.
     */
    @Override
    public void adjustScroll(int scrollHeight) {

    }

    /**
     * Estimates how far the list has scrolled from its first child alone, and returns 0 for an
     * empty list, which allows refresh. It assumes every row has the first visible child's height.
     * When position 0 is scrolled off, it adds mHeaderHeight as the height of that first entry.
     * For position 0 with top -200 the result is 200. For position 3, rows of 150 px, top -40 and
     * a 984 px header, it is 40 + 450 + 984 = 1474.
     */
    public int getScrollY(AbsListView view) {
        View c = view.getChildAt(0);

        if (null == c) {
            return 0;
        }

        int firstVisiblePosition = view.getFirstVisiblePosition();
        int top = c.getTop();

        int headerHeight = 0;
        if (firstVisiblePosition >= 1) {
            headerHeight = mHeaderHeight;
        }

        return -top + firstVisiblePosition * c.getHeight() + headerHeight;
    }

    private void setTitleAlpha(float alpha) {
        // The overlay is transparent when the header is fully shown (alpha 1 → 0) and opaque when
        // it is collapsed (alpha 0 → 255).
        mHeaderView.getForeground().setAlpha((int) ((1 - alpha) * 255));
        // The title appears only in the last tenth of the collapse, when the span is given 1 −
        // alpha (above 0.9); otherwise the span alpha is 0. Setting the same span object again
        // replaces the old one, and setText is needed for the change to be drawn.
        if (alpha < 0.1) {
            mAlphaForegroundColorSpan.setAlpha(1 - alpha);
            mTitleSpannableString.setSpan(mAlphaForegroundColorSpan, 0, mTitleSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleText.setText(mTitleSpannableString);
        } else {
            mAlphaForegroundColorSpan.setAlpha(0);
            mTitleSpannableString.setSpan(mAlphaForegroundColorSpan, 0, mTitleSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleText.setText(mTitleSpannableString);
        }
    }

    /**
     * Reads the dimension once and caches it, with 0 meaning not yet read; a dimension that really
     * is 0 would be read again on each call.
     */
    public int getActionBarHeight() {
        if (mActionBarHeight != 0) {
            return mActionBarHeight;
        }
        mActionBarHeight = (int) mActivity.getResources().getDimension(R.dimen.top_bar_height);
        return mActionBarHeight;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fetches the current user with the given cache policy, sending loginUser's token and id. The
     * parsed user keeps the local token. isCache separates replies served from cache, which are
     * shown but not written back, from network replies, which are also saved as the login user.
     */
    private void getUserInfo(CachePolicy cachePolicy) {
        new HttpHelper(mActivity).post(Request.getRequset("/user/show"), cachePolicy, new AbstractHttpListener() {
            User user;

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    user = response.modelFrom(User.class, "user");
                    user.tk = loginUser.tk;
                    if (!response.isCache()) {
                        SharePrefUtil.getInstance().saveLoginUser(user);
                    }
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    // initUserData runs on the UI thread here, because it touches views.
                    initUserData(user);
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("tk", loginUser.tk);
                params.put("ui", loginUser.ui);
                return params;
            }
        });
    }

    /**
     * Sends the background id just written to loginUser.ub to the server. The reply is handled the
     * same way as in getUserInfo: it is saved only when it comes from the network, and it is shown
     * on success.
     */
    private void setUserBg() {
        new HttpHelper(mActivity).post(Request.getRequset("/user/background"), new AbstractHttpListener() {
            User user;

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    user = response.modelFrom(User.class, "user");
                    user.tk = loginUser.tk;
                    if (!response.isCache()) {
                        SharePrefUtil.getInstance().saveLoginUser(user);
                    }
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    initUserData(user);
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("tk", loginUser.tk);
                params.put("ub", loginUser.ub);
                return params;
            }
        });
    }

    @Override
    protected View getLoadingTargetView() {
        // The loading overlay covers the pull-to-refresh container, meaning the whole content
        // below the layout root.
        return mPullFrame;
    }

    /**
     * Type 1 switches to the first page, if needed, before passing the event to it. Other types go
     * to whichever page is showing.
     */
    public void onEventMainThread(AppBusEvent.FeedFragmentEvent ffe) {
        if (ffe.type == 1) {
            if (mViewPager.getCurrentItem() != 0) {
                mViewPager.setCurrentItem(0);
            }
            fragment0.onEventMainThread(ffe);
        } else {
            if (mViewPager.getCurrentItem() == 0) {
                fragment0.onEventMainThread(ffe);
            } else {
                fragment1.onEventMainThread(ffe);
            }
        }
    }

    /**
     * Routes the same as the main-thread handler, except that no page is switched, since the pager
     * must be changed on the UI thread.
     */
    public void onEventBackgroundThread(AppBusEvent.FeedFragmentEvent ffe) {
        if (ffe.type == 1) {
            fragment0.onEventBackgroundThread(ffe);
        } else {
            if (mViewPager.getCurrentItem() == 0) {
                fragment0.onEventBackgroundThread(ffe);
            } else {
                fragment1.onEventBackgroundThread(ffe);
            }
        }
    }

    /**
     * Shows the chosen background at once, records it on loginUser, then sends it to the server
     * through setUserBg.
     */
    public void onEventMainThread(AppBusEvent.UserTopImageChange event) {
        mHeaderImage.setImageResource(AppUtils.getImageResourceById(mActivity, event.position));
        loginUser.ub = event.position;
        setUserBg();
    }

    /**
     * Persists the new background id locally, apart from the server round trip started on the main
     * thread.
     */
    public void onEventBackgroundThread(AppBusEvent.UserTopImageChange event) {
        loginUser.ub = event.position;
        SharePrefUtil.getInstance().saveLoginUser(loginUser);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated, so no events arrive after the fragment
        // is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Supplies the two list pages and tracks each one's ScrollTabHolder by page number. It also
     * keeps the outer fragment0 and fragment1 fields pointed at the live page instances.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        private final String[] TITLES = {"好友动态", "广场"};

        private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;
        private ScrollTabHolder mListener;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
        }

        public void setTabHolderScrollingContent(ScrollTabHolder listener) {
            mListener = listener;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The first title means friends' activity and the second the public square; the page
            // count comes from this array.
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // A page is created only while its field is still null. FragmentPagerAdapter calls
            // getItem only when its FragmentManager has no fragment for that position.
            ScrollTabHolderFragment fragment = null;
            if (position == 0 && fragment0 == null) {
                fragment0 = (MyCenterListFragment) MyCenterListFragment.getInstance(position);
                fragment = fragment0;
            } else if (position == 1 && fragment1 == null) {
                fragment1 = (MyCenterListFragment) MyCenterListFragment.getInstance(position);
                fragment = fragment1;
            }
            mScrollTabHolders.put(position, fragment);
            if (mListener != null) {
                fragment.setScrollTabHolder(mListener);
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a fragment already held by the child FragmentManager, for
            // example after the screen is rebuilt, or a new one from getItem. The fields are
            // re-pointed to it, and it is registered again, so the outer class always talks to the
            // attached instance.
            ScrollTabHolderFragment fragment = (ScrollTabHolderFragment) super.instantiateItem(container, position);
            if (position == 0) {
                fragment0 = (MyCenterListFragment) fragment;
            } else if (position == 1) {
                fragment1 = (MyCenterListFragment) fragment;
            }
            mScrollTabHolders.put(position, fragment);
            if (mListener != null) {
                fragment.setScrollTabHolder(mListener);
            }
            return fragment;
        }

        public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() {
            return mScrollTabHolders;
        }

    }
}
