/*
 * Shows the signed-in user's bear camp courses in a pull-to-refresh list, sorted by newest start
 * time, and opens a course's detail screen when a row is tapped. onCreate registers for bus
 * events, builds the list and adapter, then posts the first fetch so it runs after creation
 * finishes. Pull-down, the error and empty retry views, a new intent and a matching activity
 * result all call getCourses again. getCourses parses and sorts the reply in doInBackground and
 * passes it to doInUI, which puts it into the shared adapter and picks the loading, empty or error
 * state.
 */
package com.lordara.lordara.ui.bear;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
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
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.ui.course.CourseInfoActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * 熊营地我的课程
 */
public class BearCourseListActivity extends BaseBackImageActivity{

    /**
     * Built on the first call to showBindBearInfoDialog and reused afterwards, so later calls only
     * show it again.
     */
    private Dialog dialogBindBearInfo;

    private OrderManageAdapter mAdapter;
    private PullMoreListFrame mPullFrame;
    private LoadMoreListView mListView;

    /**
     * Read from the launching intent's "status" extra, defaulting to 0; it is sent as a request
     * parameter only when greater than 0.
     */
    private int status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; while registered, onEventMainThread receives
        // user events.
        EventBus.getDefault().register(this);
        status = getIntent().getIntExtra("status", 0);
        setContentView(R.layout.activity_pull_list_top_image);
        initView();
        showLoading();
        // Posting defers the listener setup and first fetch until after onCreate returns, while
        // the loading view shown above stays up.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initListener();
                //获取课程
                getCourses(0, "", CachePolicy.POLICY_ON_NET_ERROR);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads the first page from scratch with the same cache policy as the initial load.
        getCourses(0, "", CachePolicy.POLICY_ON_NET_ERROR);
    }

    private void initView() {
        initBackView();
        titleText.setText("课程");

        mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setRefreshFrame(mPullFrame);

        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Re-enables more-loading, then requests the first page with POLICY_NOCACHE,
                // unlike the initial load.
                mListView.setDoMoreEnable(true);
                getCourses(0, "", CachePolicy.POLICY_NOCACHE);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh is allowed only when the library's default check says the list can be
                // pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }
        });

        mListView.setDivider(new ColorDrawable(0xffffffff)); // 设置分割线的颜色
        mListView.setDividerHeight(AppUtils.dpToPx(2)); // 设置分割线的高度
        mListView.setSelector(R.drawable.list_selector_trans);
        // The adapter starts on an empty list; for first-page loads, doInUI later replaces
        // adapter.list outright.
        List<BearCourse> list = new ArrayList<>();
        mAdapter = new OrderManageAdapter(this, list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes straight into the adapter's current list, and the whole
                // BearCourse is passed as the "bearCourse" extra, which needs it to be
                // serializable or parcelable.
                BearCourse bearCourse = mAdapter.list.get(position);

                Intent intent = new Intent(BearCourseListActivity.this, CourseInfoActivity.class);
                intent.putExtra("bearCourse", bearCourse);
                startActivity(intent);
            }
        });
    }

    private void initListener() {
        View.OnClickListener myClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.left_button:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };

        // Only the back button is wired here; any other view id falls through the switch without
        // effect.
        leftButton.setOnClickListener(myClickListener);
    }

    public void showBindBearInfoDialog() {
        if (dialogBindBearInfo != null) {
            dialogBindBearInfo.show();
        } else {
            View view = getLayoutInflater().inflate(R.layout.youji_category_layout, null);

            View.OnClickListener myClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    switch (id) {
                        case R.id.youji_category_close:
                            dialogBindBearInfo.cancel();
                            break;
                        default:
                            break;
                    }
                }
            };
            // The close button cancels the dialog stored from DialogImpl.showViewDialog below, so
            // the field is set before any click can reach it.
            view.findViewById(R.id.youji_category_close).setOnClickListener(myClickListener);
            dialogBindBearInfo = DialogImpl.showViewDialog(this, view);
        }
    }

    /**
     * requestType 0 loads the first page and replaces the list; any other value appends and is
     * sent as direction together with courseId. Every call in this class passes 0 and an empty id.
     */
    private void getCourses(final int requestType, final String courseId, CachePolicy policy) {
        HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/bearcamp/my_courses"), policy, new AbstractHttpListener() {
            // Kept as listener fields because doInBackground fills them and doInUI reads them
            // afterwards.
            List<BearCourse> list;
            int listSize;

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    // If listFrom returns null, an empty list is used, so the size and the sort
                    // never see null.
                    list = response.listFrom(BearCourse.class, "courses");
                    if (list == null) {
                        list = new ArrayList<BearCourse>();
                    }
                    // Recorded here so doInUI can choose between the empty view and the list.
                    listSize = list.size();
                    // 按开始时间倒序
                    Collections.sort(list, new Comparator<BearCourse>() {
                        @Override
                        public int compare(BearCourse lhs, BearCourse rhs) {
                            // Sorts descending by start_time with null entries last: start times
                            // 100 and 200 end up as 200 then 100, and a null lhs returns 1, so it
                            // moves behind any course.
                            if (lhs == rhs) {
                                return 0;
                            }
                            if (lhs == null || rhs == null) {
                                return lhs == null ? 1 : -1;
                            }
                            if (lhs.start_time > rhs.start_time) {
                                return -1;
                            } else if (lhs.start_time < rhs.start_time) {
                                return 1;
                            } else {
                                return 0;
                            }

                        }
                    });
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    // A first-page success replaces the adapter's list; showEmpty is chosen when
                    // the reply had zero courses, otherwise the loading view is hidden.
                    if (requestType == 0) {
                        mAdapter.list = list;
                        if (listSize == 0) {
                            showEmpty();
                        } else {
                            hideLoading();
                        }
                        mPullFrame.refreshComplete();
                    } else {
                        mAdapter.list.addAll(list);
                    }
                    // Called after every success, whether the page was first or appended.
                    mListView.doneNoData();
                    mAdapter.notifyDataSetChanged();
                } else {
                    // On failure the server message is shown. For a first-page load, the error
                    // view appears only when nothing is loaded yet, so an earlier list stays
                    // visible after a failed refresh.
                    AppUtils.showMsgCenter(BearCourseListActivity.this, response.getMsg());
                    if (requestType == 0) {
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
                TreeMap<String, Object> map = new TreeMap<String, Object>();
                // Requires loginUser to be non-null, since its token is read without a check;
                // TreeMap keeps the parameters ordered by key.
                map.put("token", loginUser.tk);
                if (status > 0) {
                    map.put("status", status);
                }
                if (requestType != 0) {
                    map.put("direction", requestType);
                    map.put("course_id", courseId);
                }
                return map;
            }
        });
    }

    @Override
    protected View getLoadingTargetView() {
        // Returns the pull frame as the view that the inherited loading, empty and error states
        // target.
        return mPullFrame;
    }

    /**
     * Both retry handlers show loading and refetch the first page with POLICY_NET_ONLY, unlike the
     * pull-down and initial loads.
     */
    public void showError() {
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getCourses(0, "", CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void showEmpty() {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getCourses(0, "", CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with request code 24 triggers a reload; other codes and results are
        // ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 24:
                    getCourses(0, "", CachePolicy.POLICY_NET_ONLY);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(AppBusEvent.UserEvent event) {
        // On a user event of type 6, the login user is reread from shared preferences, and the
        // screen closes if that user has no token.
        if (event.type == 6) {
            loginUser = SharePrefUtil.getInstance().getLoginUser();
            refreshLoginView();
        }
    }

    private void refreshLoginView() {
        // A null user or empty token finishes the activity; otherwise nothing changes.
        if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
            finish();
        }
    }

    /**
     * Renders each BearCourse row from the list the activity assigns, reusing row views through
     * ViewHolder.
     */
    static class OrderManageAdapter extends SimpleBaseAdapter<BearCourse> {
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

        private User loginUser = SharePrefUtil.getInstance().getLoginUser();

        public OrderManageAdapter(Activity context, List<BearCourse> list) {
            super(context, list);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BearCourse course = list.get(position);
            ViewHolder holder;
            // New rows are inflated and their child views cached in the tag; recycled rows take
            // the holder back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_bear_course, null);
                holder = new ViewHolder();
                holder.itemView = convertView.findViewById(R.id.item_layout);
                holder.courseImage = (ImageView) convertView.findViewById(R.id.course_image);
                holder.titleText = (TextView) convertView.findViewById(R.id.course_title_text);
                holder.timeText = (TextView) convertView.findViewById(R.id.course_time_text);
                holder.placeText = (TextView) convertView.findViewById(R.id.course_place_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ImageCacheUtil.bindImage(mActivity, holder.courseImage, course.background, R.drawable.lordara_item_bg);
            holder.titleText.setText(course.course_name);

            // Courses with status 2 hide the time line. Visibility is set in both branches because
            // a recycled row keeps its last state.
            if (course.status == 2) {
                holder.timeText.setVisibility(View.GONE);
            } else {
                holder.timeText.setVisibility(View.VISIBLE);
                // Times are taken as seconds and multiplied by 1000L, so the milliseconds are
                // computed in long arithmetic; for example, start_time 86400 becomes 86400000. The
                // end date shows only month and day after the full start date.
                holder.timeText.setText(String.format("上课时间：%s-%s",
                        TimeTransHelper.dateToString(new Date(course.start_time * 1000L), "yyyy/MM/dd"),
                        TimeTransHelper.dateToString(new Date(course.end_time * 1000L), "MM/dd")));
            }

            // The place is split on '-': "A-B" shows "A•B", "A-A" collapses to "A", and a plain
            // "A" shows as is. A string of only dashes splits to an empty array and clears the
            // text. Parts after the second are dropped.
            if (!TextUtils.isEmpty(course.getPlace())) {
                String[] placeArray = course.getPlace().split("-");
                if (placeArray.length == 1) {
                    holder.placeText.setText(placeArray[0]);
                } else if (placeArray.length >= 2) {
                    if (TextUtils.equals(placeArray[0], placeArray[1])) {
                        holder.placeText.setText(placeArray[0]);
                    } else {
                        holder.placeText.setText(placeArray[0] + "•" + placeArray[1]);
                    }
                } else {
                    holder.placeText.setText("");
                }
            } else {
                holder.placeText.setText("");
            }

            View.OnClickListener myClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    switch (id) {

                        default:
                            break;
                    }

                }
            };
            return convertView;
        }

        /**
         * Returns the id of the last course, or an empty string when the list is empty.
         */
        public String getLastId() {
            int size = list.size();
            return size > 0 ? list.get(size - 1).id : "";
        }

        final class ViewHolder {
            View itemView;
            ImageView courseImage;
            TextView titleText;
            TextView timeText;
            TextView placeText;
        }
    }
}
