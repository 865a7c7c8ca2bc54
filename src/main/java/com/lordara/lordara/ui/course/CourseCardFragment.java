/*
 * Shows a course certificate card inside a RecyclerView. onCreateView inflates the card layout
 * separately as contentView, and findViewById is overridden to search it, so initView can wire the
 * card views before the card is added as the adapter's header. onActivityCreated reads enrollId,
 * courseId and bearCourse from the arguments, then posts to /bearcamp/certificate. A successful
 * reply fills the card and only then attaches the enlarge and share handlers. A share stores a
 * random transaction id, and onEventMainThread reports a WeixinEvent result only when its
 * transaction matches that id.
 */
package com.lordara.lordara.ui.course;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.util.NumberText;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.CourseSurveyInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.WXShareHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.BearCourse;
import com.lordara.lordara.model.CourseMemberInfo;
import com.lordara.lordara.ui.adapter.SimpleRecyclerViewBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.ui.webview.FeedBackWebViewActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课程证书
 */

public class CourseCardFragment extends BaseFragment {

    private RecyclerView mRecyclerView;
    /**
     * Holds the certificate layout. It is the RecyclerView's header row and the view that the
     * overridden findViewById searches.
     */
    private View contentView;

    private BearCourse bearCourse;

    private String courseId;
    private String enrollId;
    /**
     * Id of the most recent share, compared against WeixinEvent.transaction so that results from
     * other shares are ignored.
     */
    private String transaction;
    /**
     * Formats end_time as year/month/day in the device locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());//设置日期格式
    private TextView carTitleText, cardNoText, nameText, timeText, shareButton;
    private ImageView teacherImage, cardImage;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the layout is not attached here; it is added to the
        // RecyclerView later as the adapter header.
        contentView = inflater.inflate(R.layout.activity_bear_course_card,null);
        View rootView = inflater.inflate(R.layout.fragment_recycler_layout,container,false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments must carry these keys. The summary and questionnaire handlers read
        // bearCourse.status, so bearCourse must not be null.
        enrollId = getArguments().getString("enrollId");
        courseId = getArguments().getString("courseId");
        bearCourse = (BearCourse) getArguments().getParcelable("bearCourse");

        initView();

        // Activity.runOnUiThread runs the action immediately when it is called on the UI thread,
        // which is where onActivityCreated runs.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getCard(CachePolicy.POLICY_ON_NET_ERROR);
            }
        });
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public View findViewById(int id) {
        // Every lookup through this method resolves inside the card layout, not the fragment's
        // root, so it only works after onCreateView has set contentView.
        return contentView.findViewById(id);                // id by contentView's id
    }

    private void initView() {
        carTitleText = (TextView) findViewById(R.id.card_title_text);
        cardNoText = (TextView) findViewById(R.id.card_no_text);
        nameText = (TextView) findViewById(R.id.name_text);
        teacherImage = (ImageView) findViewById(R.id.teacher_image);
        cardImage = (ImageView) findViewById(R.id.card_image);
        timeText = (TextView) findViewById(R.id.time_text);
        shareButton = (TextView) findViewById(R.id.share_button);
        emptyView = findViewById(R.id.bear_course_card_empty_view);

        findViewById(R.id.bear_card_apply_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
                intent.putExtra("title", "贝尔生存训练营");
                intent.putExtra("share",false);
                intent.putExtra("url", "http://h5.example/app-h5/web-new-training-list/index.html?type=bear");
                startActivity(intent);
            }
        });

        findViewById(R.id.course_info_bottom_summary_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only status 5 opens the summary; any other status shows a message instead. An
                // empty summary_url also shows a message.
                if (bearCourse.status != 5) {
                    AppUtils.showMsgCenter(mActivity, "课程未结束");
                } else {
                    if (!TextUtils.isEmpty(bearCourse.summary_url)) {
                        Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
                        intent.putExtra("url", bearCourse.summary_url);
                        intent.putExtra("title", "课程总结");
                        startActivity(intent);
                    } else {
                        AppUtils.showMsgCenter(mActivity, "暂无课程总结");
                    }
                }
            }
        });
        findViewById(R.id.course_info_bottom_feedback_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity,FeedBackWebViewActivity.class);
                intent.putExtra("url", "http://h5.example/app-h5/web-suggestion-feedback/index.html");
                intent.putExtra("title","课程反馈");
                startActivity(intent);
            }
        });
        findViewById(R.id.course_info_bottom_question_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bearCourse.status != 5) {
                    AppUtils.showMsgCenter(mActivity, "课程未结束");
                } else {
                    List<CourseMemberInfo> memberInfos = bearCourse.members;
                    if (memberInfos == null || memberInfos.size() == 0) {
                        AppUtils.showMsg(mActivity, "课程信息异常，请联系客服");
                    } else {
                        // extend is parsed as a JSON string to read survey_url2. A parse error
                        // leaves survey_url empty, so it falls through to the no-link message.
                        if (!TextUtils.isEmpty(bearCourse.extend)) {
                            String survey_url = "";
                            try {
                                JSONObject json = new JSONObject(bearCourse.extend);
                                survey_url = JSONUtil.getString(json, "survey_url2");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (!TextUtils.isEmpty(survey_url)) {
                                // The first member's idcn and the course id are added as query
                                // parameters by HttpHelper.createUrl.
                                CourseMemberInfo memberInfo = memberInfos.get(0);
                                TreeMap<String, String> params = new TreeMap<>();
                                params.put("idcard", memberInfo.getIdcn());
                                params.put("course_id", bearCourse.course_id);
                                Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
                                intent.putExtra("url", HttpHelper.createUrl(survey_url, params));
                                intent.putExtra("title", "问卷调查");
                                startActivity(intent);
                            } else {
                                AppUtils.showMsgCenter(mActivity, "暂无课程问卷调查链接");
                            }
                        } else {
                            AppUtils.showMsgCenter(mActivity, "暂无课程问卷调查链接");
                        }
                    }
                }
            }
        });

        mRecyclerView = (RecyclerView) mainView.findViewById(R.id.view_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // The data list starts empty and nothing here adds to it, so the only content supplied is
        // the card header added below.
        SimpleRecyclerViewBaseAdapter<CourseSurveyInfo, RecyclerView.ViewHolder> simpleRecyclerViewBaseAdapter = new SimpleRecyclerViewBaseAdapter<CourseSurveyInfo, RecyclerView.ViewHolder>(mActivity, new ArrayList<CourseSurveyInfo>()) {

            @Override
            protected void onBindChildViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            protected RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
                return null;
            }
        };

        simpleRecyclerViewBaseAdapter.addHeader(contentView);

        mRecyclerView.setAdapter(simpleRecyclerViewBaseAdapter);
    }

    private void initListener() {
        // Called only after a successful certificate load, so the card already shows the loaded
        // data when it is captured.
        final View cardView = findViewById(R.id.card_layout);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Draws the card at its current laid-out size into an ARGB_8888 bitmap, then saves
                // it and passes the file path to ImageActivity under "path".
                Bitmap bitmap = Bitmap.createBitmap(cardView.getWidth(), cardView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                cardView.draw(canvas);
                File file = BitmapUtil.saveBitmap(bitmap);
                Intent intent = new Intent(mActivity, ImageActivity.class);
                intent.putExtra("path", file.getAbsolutePath());
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = Bitmap.createBitmap(cardView.getWidth(), cardView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                cardView.draw(canvas);
                // A random UUID without its dashes, giving 32 hex characters. It is kept so the
                // share result event can be matched to this share.
                transaction = UUID.randomUUID().toString().replaceAll("-", "");
                WXShareHelper.getInstance().sharePic(getResources().getString(R.string.app_name), bitmap, false, transaction);
            }
        });
    }

    private void getCard(CachePolicy cachePolicy) {
        new HttpHelper(mActivity).post(Request.getRequset("/bearcamp/certificate"), cachePolicy, new AbstractHttpListener() {

            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                // Any status at or above Constants.STATUS_SUCCESS counts as success.
                if (status >= Constants.STATUS_SUCCESS) {
                    String cer_id = JSONUtil.getString(response.jSON(), "cer_id");
                    String cer_id2 = JSONUtil.getString(response.jSON(), "cer_id2");
                    // The empty view is shown only when both cer_id and cer_id2 are empty or
                    // "None". For example, cer_id "None" with cer_id2 "B12" still shows the card,
                    // numbered B12.
                    if (TextUtils.isEmpty(cer_id) || TextUtils.equals("None", cer_id)) {
                        if (TextUtils.isEmpty(cer_id2) || TextUtils.equals("None", cer_id2)) {
                            emptyView.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                    String name = JSONUtil.getString(response.jSON(), "name");
                    // end_time is in seconds and is multiplied by 1000 below for Date. For
                    // example, 1500000000 becomes 1500000000000 ms. optDouble returns NaN when the
                    // key is missing, and casting NaN to long gives 0.
                    double end_time = response.jSON().optDouble("end_time");
                    JSONArray ja = JSONUtil.getJSONArray(response.jSON(), "leader_stamp");
                    String course_name = JSONUtil.getString(response.jSON(), "course_name");
                    String other_members = JSONUtil.getString(response.jSON(),"other_member");
                    String pic_url = JSONUtil.getString(response.jSON(),"pic_url");

                    if (!TextUtils.isEmpty(pic_url)){
                        ImageCacheUtil.bindImage(mActivity,cardImage,pic_url,"realImage",R.drawable.bear_course_card_bg);
                    }

                    if (!TextUtils.isEmpty(other_members)){
                        Gson gson = new Gson();
                        // other_member is a JSON array string, and each name is appended after a
                        // comma. For example, name "A" with ["B","C"] gives "A,B,C".
                        List<String> other_memberList = gson.fromJson(other_members,ArrayList.class);
                        for (String otherName :other_memberList){
                            name += ","+otherName;
                        }
                    }

                    int issues = JSONUtil.getInt(response.jSON(),"issues");

                    // The issue number is spelled out in simplified Chinese numerals by NumberText
                    // and placed between the course name and the issue suffix.
                    carTitleText.setText(course_name + " • 第" + NumberText.getInstance(NumberText.Lang.ChineseSimplified).getText(issues) + "期");
                    cardNoText.setText("编号:" + (TextUtils.isEmpty(cer_id) || TextUtils.equals("None", cer_id) ? cer_id2 : cer_id));
                    nameText.setText(name);
                    timeText.setText(sdf.format(new Date((long) (end_time * 1000))));

                    // Only the first leader_stamp entry is shown, in teacherImage.
                    if (ja != null && ja.length() > 0) {
                        ImageCacheUtil.bindImage(mActivity, teacherImage, JSONUtil.getStringAt(ja, 0));
                    }

                    // setOnClickListener replaces any earlier listener, so another successful load
                    // does not stack duplicate handlers.
                    initListener();

                } else {
                    // A failed request shows the empty card state together with the server's
                    // message.
                    emptyView.setVisibility(View.VISIBLE);
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();

                // The token comes from loginUser in the base class, so a logged-in user is
                // required before the request is built.
                params.put("tk", loginUser.tk);
                params.put("course_id", courseId);
                params.put("enroll_id", enrollId);

                return params;
            }

        });
    }

    @Override
    protected View getLoadingTargetView() {
        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onEventMainThread(AppBusEvent.WeixinEvent event) {
        switch (event.type) {
            // Only type 2 events are handled. Within them, a result is reported only when its
            // transaction equals the id stored by this fragment's last share.
            case 2:
                if (TextUtils.equals(event.transaction, transaction)) {
                    String status;
                    switch (event.status) {
                        case BaseResp.ErrCode.ERR_OK:
                            status = "分享成功";
                            break;
                        case BaseResp.ErrCode.ERR_USER_CANCEL:
                            status = "分享取消";
                            break;
                        case BaseResp.ErrCode.ERR_AUTH_DENIED:
                            status = "分享被拒绝";
                            break;
                        // Any error code other than OK, user cancel or auth denied is reported as
                        // a failed share.
                        default:
                            status = "分享失败";
                            break;
                    }
                    AppUtils.showMsg(mActivity, status);
                }
                break;
        }
    }

}
