/*
 * Shows one enrolled course: a collapsing header with name, dates, place and a day countdown,
 * above a five-tab pager of course fragments. The course arrives either as a parcelable extra or,
 * given only an id extra, is picked out of the user's course list fetched from the server.
 * initListener, initData and the pager setup run only once a course is in hand. The app-bar offset
 * listener fades a title bar in and out and swaps icon and status-bar colours as the header
 * collapses. A login event that leaves no token closes the screen.
 */
package com.lordara.lordara.ui.course;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.lordara.libs.net.Response;
import com.lordara.libs.util.TimeTransHelper;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.BearCourse;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.ui.bear.BearCourseMediaActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StatusBarUtil;
import com.lordara.lordara.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class CourseInfoActivity extends BaseActionBarActivity implements AppBarLayout.OnOffsetChangedListener {

    private TextView titleText;
    private ImageButton leftButton;
    private CheckedTextView contactButton;
    private CheckedTextView progressButton;
    private BearCourse bearCourse;
    private String id;

    private int mMaxScrollSize;
    private ImageView titleImage;
    private ImageView courseImg;
    private boolean isVisible;
    private TextView placeText;
    private TextView nameText;
    private TextView timeText;
    private TextView countDownText;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private int tabPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before anything else and unregistered in onDestroy, so login events reach
        // onEventMainThread for the whole lifetime of the screen.
        EventBus.getDefault().register(this);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_course_info_layout);
        // A parcelable course skips the network entirely; the id extra matters only when this is
        // absent.
        bearCourse = getIntent().getParcelableExtra("bearCourse");
        // Views are looked up before the course is known, so the fetch path can fill them later
        // from its UI callback.
        initView();
        if (bearCourse == null) {
            id = getIntent().getStringExtra("id");
            if (!TextUtils.isEmpty(id)) {
                getCourses();
            } else {
                // With neither extra there is nothing to show, so the activity reports it and
                // closes.
                AppUtils.showMsg(this, "参数异常");
                finish();
            }
        } else {
            initListener();
            initData();
        }
    }

    /**
     * Fetches the logged-in user's courses and keeps the one whose id equals the id extra. If none
     * matches, neither initListener nor initData runs, so the buttons keep no handlers and the
     * pager gets no adapter.
     */
    private void getCourses() {
        HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/bearcamp/my_courses"), new AbstractHttpListener() {
            List<BearCourse> list;
            int listSize;

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    // A missing list becomes empty so doInUI can loop over it without a null
                    // check.
                    list = response.listFrom(BearCourse.class, "courses");
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    listSize = list.size();
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                // Runs after doInBackground with the same success test, so list has always been
                // set whenever the loop is reached.
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    for (BearCourse bearCourse : list) {
                        if (TextUtils.equals(CourseInfoActivity.this.id, bearCourse.id)) {
                            CourseInfoActivity.this.bearCourse = bearCourse;
                            CourseInfoActivity.this.initListener();
                            CourseInfoActivity.this.initData();
                            // Stops at the first match; later courses with the same id are
                            // ignored.
                            return;
                        }
                    }
                } else {
                    AppUtils.showMsgCenter(CourseInfoActivity.this, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                // The request carries only the logged-in user's token as its parameter.
                params.put("token", loginUser.tk);
                return params;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the selected tab index so a recreated activity can reopen the same page.
        savedInstanceState.putInt("tabPosition", tabLayout.getSelectedTabPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Moves the pager to the saved index, and the tab layout linked to it follows.
        viewPager.setCurrentItem(savedInstanceState.getInt("tabPosition"));
    }

    private void initView() {
        titleText = (TextView) findViewById(R.id.title_text);
        leftButton = (ImageButton) findViewById(R.id.left_button);
        progressButton = (CheckedTextView) findViewById(R.id.progress_button);
        contactButton = (CheckedTextView) findViewById(R.id.contact_button);

        titleImage = (ImageView) findViewById(R.id.title_image);
        courseImg = (ImageView) findViewById(R.id.course_info_bg_image);

        placeText = (TextView) findViewById(R.id.course_info_place_text);
        nameText = (TextView) findViewById(R.id.course_info_name_text);
        timeText = (TextView) findViewById(R.id.course_info_time_text);
        countDownText = (TextView) findViewById(R.id.course_info_countdown_text);

        AppBarLayout appbar = (AppBarLayout) findViewById(R.id.flexible_example_appbar);
        // This activity is the offset listener, so onOffsetChanged fires on every header scroll.
        appbar.addOnOffsetChangedListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
    }


    private void initListener() {
        // One listener serves all three header buttons, dispatching on the clicked view's id.
        View.OnClickListener myClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.left_button:
                        finish();
                        break;
                    case R.id.contact_button:
                        // ACTION_DIAL only opens the dialer with the number filled in, so the user
                        // still places the call and no call permission is used.
                        Intent intent1 = new Intent(Intent.ACTION_DIAL);
                        Uri data = Uri.parse("tel:" + "4000000000");
                        intent1.setData(data);
                        startActivity(intent1);
                        break;
                    case R.id.progress_button:
                        Intent intent = new Intent(CourseInfoActivity.this, CourseProgressActivity.class);
                        // The progress screen is keyed by a title built from course_id, not from
                        // the enrolment id.
                        intent.putExtra("liveTitle", "course_progress_" + bearCourse.course_id);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        };

        leftButton.setOnClickListener(myClickListener);
        contactButton.setOnClickListener(myClickListener);
        progressButton.setOnClickListener(myClickListener);
    }

    private void initData() {
        ImageCacheUtil.bindImage(this, courseImg, bearCourse.background);
        titleText.setText(bearCourse.course_name);
        nameText.setText(bearCourse.course_name);
        // start_time and end_time are Unix seconds, multiplied by 1000 for Date. The range shows
        // the full start date but only month and day of the end.
        timeText.setText(TimeTransHelper.dateToString(new Date(bearCourse.start_time * 1000l), "yyyy/MM/dd") + "-" + TimeTransHelper.dateToString(new Date(bearCourse.end_time * 1000l), "MM/dd"));

        // The place is split on hyphens and at most the first two parts are shown: "A" and "A-A"
        // both show "A", while "A-B" and "A-B-C" both show "A•B".
        if (!TextUtils.isEmpty(bearCourse.getPlace())) {
            String[] placeArray = bearCourse.getPlace().split("-");
            if (placeArray.length == 1) {
                placeText.setText(placeArray[0]);
            } else if (placeArray.length >= 2) {
                if (TextUtils.equals(placeArray[0], placeArray[1])) {
                    placeText.setText(placeArray[0]);
                } else {
                    placeText.setText(placeArray[0] + "•" + placeArray[1]);
                }
            } else {
                // A place of just "-" splits into an empty array, because Java's split drops
                // trailing empty strings, and so is hidden like an empty place.
                placeText.setVisibility(View.GONE);
            }
        } else {
            placeText.setVisibility(View.GONE);
        }
        // Day count between the course start and now as TimeUtil.daysOfTwo gives it, with the
        // start passed first.
        int leftTime = TimeUtil.daysOfTwo(new Date(bearCourse.start_time * 1000l), new Date());
        if (leftTime < 0 || bearCourse.status == 5) {
            countDownText.setVisibility(View.GONE);
        } else {
            // Pads to two digits: 7 shows as "07", 12 as "12".
            if (leftTime < 10) {
                countDownText.setText("0" + leftTime);
            } else {
                countDownText.setText("" + leftTime);
            }
        }

        // Pager setup needs bearCourse, so it happens only here, after the course is known.
        setupCollapsingToolbar();
        setupViewPager();

    }

    private void setupCollapsingToolbar() {
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.flexible_example_collapsing);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {

        // The scroll range is read on the first callback and cached; later layout changes do not
        // update it.
        if (mMaxScrollSize == 0)
            mMaxScrollSize = appBarLayout.getTotalScrollRange();

        // Collapse as a percentage. Offsets are zero or negative, so with a range of 500 an offset
        // of -400 gives 80 and counts as collapsed.
        int percentage = (Math.abs(offset)) * 100 / mMaxScrollSize;

        if (percentage >= 80) {
            // isVisible holds the current state, so the fades run only when the 80 percent line is
            // crossed, not on every scroll event within the same zone.
            if (!isVisible) {
                isVisible = true;

                ObjectAnimator animator = ObjectAnimator.ofFloat(titleImage, "alpha", 0f, 1f);
                animator.setDuration(400);
                animator.start();

                animator = ObjectAnimator.ofFloat(titleText, "alpha", 0f, 1f);
                animator.setDuration(400);
                animator.start();

                // The colour and icon swap waits 400 ms, the fade length, so it lands once the
                // title bar has faded in.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                titleText.setTextColor(Color.BLACK);
                                contactButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.top_course_contact_black_ico, 0, 0, 0);
                                progressButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.top_course_progress_black_ico, 0, 0, 0);
                                leftButton.setImageResource(R.drawable.top_back_ic);
                                // A positive return is used as the status bar height and put into
                                // viewGroup's top padding so content sits below the now-coloured
                                // bar.
                                int height=StatusBarUtil.setStatusBar(CourseInfoActivity.this, Color.WHITE);
                                if(height>0)
                                {
                                    viewGroup.setPadding(viewGroup.getPaddingLeft(),height,viewGroup.getPaddingRight(),viewGroup.getPaddingBottom());
                                }
                            }
                        }
                        , 400);


            }
        } else {
            // Mirror of the branch above: fade out, then after the same delay restore the white
            // title, light icons and translucent status bar.
            if (isVisible) {
                isVisible = false;

                ObjectAnimator animator = ObjectAnimator.ofFloat(titleImage, "alpha", 1f, 0f);
                animator.setDuration(400);
                animator.start();

                animator = ObjectAnimator.ofFloat(titleText, "alpha", 1f, 0f);
                animator.setDuration(400);
                animator.start();

                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                titleText.setTextColor(Color.WHITE);
                                contactButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.top_course_contact_ico, 0, 0, 0);
                                progressButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.top_course_progress_ico, 0, 0, 0);
                                leftButton.setImageResource(R.drawable.user_info_back_ico);
                                StatusBarUtil.clearColorTranslucentBlackStatusBar(CourseInfoActivity.this, Color.BLACK);
                            }
                        }
                        , 400);


            }
        }
    }

    private void setupViewPager() {
        // Tab order matters: the selection listener below guards tabs 2, 3 and 4 by index, so
        // adding or reordering fragments changes which tabs are guarded.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
        CoursePersonInformationFragment bearCourseInformationFragment = new CoursePersonInformationFragment();
        bearCourseInformationFragment.setArguments(new Bundle());
        bearCourseInformationFragment.getArguments().putParcelable("bearCourse", bearCourse);
        adapter.addFrag(bearCourseInformationFragment, "学员档案", R.drawable.course_info_information_btn);
        CourseNoticeFragment bearCourseNoticeFragment = new CourseNoticeFragment();
        bearCourseNoticeFragment.setArguments(new Bundle());
        bearCourseNoticeFragment.getArguments().putParcelable("bearCourse", bearCourse);
        adapter.addFrag(bearCourseNoticeFragment, "上课须知", R.drawable.course_info_notice_btn);

        CourseLiveFragment bearCourseLiveFragment = new CourseLiveFragment();
        // Without a live_url the live fragment gets no arguments at all; selecting its tab is
        // refused below in that case.
        if (!TextUtils.isEmpty(bearCourse.live_url)) {
            bearCourseLiveFragment.setArguments(new Bundle());
            TreeMap<String, String> param = new TreeMap<>();
            param.put("travel-id", bearCourse.live_url);
            param.put("desc", "1");
            bearCourseLiveFragment.getArguments().putString("urlStr", HttpHelper.createGetUrl("/xj-sharing/web-event-list/index.html", param));
        }
        adapter.addFrag(bearCourseLiveFragment, "课程直播", R.drawable.course_info_live_btn);
        CourseCardFragment courseCardFragment = new CourseCardFragment();
        Bundle data = new Bundle();
        data.putString("enrollId", bearCourse.id);
        data.putString("courseId", bearCourse.course_id);
        data.putParcelable("bearCourse", bearCourse);
        courseCardFragment.setArguments(data);
        adapter.addFrag(courseCardFragment, "结业证书", R.drawable.course_info_card_btn);
        // Selecting this tab opens BearCourseMediaActivity instead and then reselects the previous
        // tab.
        adapter.addFrag(new CourseMediaFragment(), "精彩视图", R.drawable.course_info_media_btn);
        viewPager.setAdapter(adapter);
        // A limit of 5 with five pages keeps every fragment alive while the user switches tabs.
        viewPager.setOffscreenPageLimit(5);
        tabLayout.setupWithViewPager(viewPager);

        // Custom views are set after setupWithViewPager, which rebuilds the tabs from the adapter;
        // with null page titles these views supply all tab text and icons.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(adapter.getTabView(i));
        }

        // The listener below moves the pager itself (super.onTabSelected), so it must be the only
        // one: with the design library in this build setupWithViewPager keeps a pager listener of
        // its own, and a refused tab would then bounce between the two without end.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A refused tab reselects tabPosition, the last accepted tab, so the pager is not
                // moved to it through this listener.
                if (tab.getPosition() == 2 && TextUtils.isEmpty(bearCourse.live_url)) {
                    AppUtils.showMsg(CourseInfoActivity.this, "暂无课程直播");
                    tabLayout.getTabAt(tabPosition).select();
                } else if (tab.getPosition() == 3 && bearCourse.status != 5) {
                    AppUtils.showMsg(CourseInfoActivity.this, "课程未完结");
                    tabLayout.getTabAt(tabPosition).select();
                } else if (tab.getPosition() == 4) {
                    if (bearCourse.status != 5) {
                        AppUtils.showMsg(CourseInfoActivity.this, "课程未完结");
                        tabLayout.getTabAt(tabPosition).select();
                    } else {
                        Intent intent = new Intent(CourseInfoActivity.this, BearCourseMediaActivity.class);
                        intent.putExtra("courseId", bearCourse.course_id);
                        startActivity(intent);
                    }
                    // Reached for tab 4 on both paths, so even after launching the media activity
                    // the previously accepted tab is selected again and tab 4 never stays
                    // selected.
                    tabLayout.getTabAt(tabPosition).select();
                } else {
                    super.onTabSelected(tab);
                    // Only accepted tabs update tabPosition, which is the tab that every refusal
                    // falls back to.
                    tabPosition = tab.getPosition();
                    ((CheckedTextView) tab.getCustomView().findViewById(R.id.course_info_tab_checktext)).setChecked(true);
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ((CheckedTextView) tab.getCustomView().findViewById(R.id.course_info_tab_checktext)).setChecked(false);
                // Leaving the live tab calls the live fragment's onPause directly; the fragment
                // stays attached because of the offscreen limit.
                if (tab.getPosition() == 2) {
                    bearCourseLiveFragment.onPause();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The first tab was selected during setupWithViewPager, before this listener existed, so
        // its position and check mark are set by hand.
        tabPosition = 0;
        ((CheckedTextView) tabLayout.getTabAt(tabPosition).getCustomView().findViewById(R.id.course_info_tab_checktext)).setChecked(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(AppBusEvent.UserEvent event) {
        // Only user events of type 6 are handled: the stored login user is reloaded, and the
        // screen closes if that user is missing or has an empty token.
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

    /**
     * Keeps fragments, titles and icon ids in three parallel lists indexed by tab position.
     * addFrag is the only writer and appends to all three, so they stay the same length.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {

        private Activity mActivity;
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        private final List<Integer> mFragmentTitleIconList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager, Activity activity) {
            super(manager);
            mActivity = activity;
        }


        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title, int iconResId) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
            mFragmentTitleIconList.add(iconResId);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Null keeps TabLayout from showing its own titles; getTabView supplies title and icon
            // instead.
            return null;
        }


        public View getTabView(int position) {
            // Inflated without a parent because TabLayout attaches the view when it becomes the
            // tab's custom view.
            View view = LayoutInflater.from(mActivity).inflate(R.layout.course_info_tab_item, null);
            CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.course_info_tab_checktext);
            checkedTextView.setText(mFragmentTitleList.get(position));
            checkedTextView.setCompoundDrawablesWithIntrinsicBounds(0, mFragmentTitleIconList.get(position), 0, 0);
            return view;
        }
    }
}
