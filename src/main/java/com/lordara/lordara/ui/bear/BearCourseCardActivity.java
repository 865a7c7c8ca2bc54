/*
 * Shows the logged-in user's course certificate and lets the user enlarge or share it. onCreate
 * registers with EventBus, builds the views and posts the certificate request. When the request
 * returns, the card is filled from the response, or an empty view is shown if neither certificate
 * number exists. Tapping the card draws it into a bitmap and opens it full screen. Sharing sends
 * the bitmap with a random transaction id, and the EventBus handler reports the outcome only for
 * share events carrying that id.
 */
package com.lordara.lordara.ui.bear;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hyphenate.util.HanziToPinyin;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.util.NumberText;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.WXShareHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;

public class BearCourseCardActivity extends BaseBackTextActivity {
    /**
     * Both ids come from the starting intent and are sent as request parameters.
     */
    private String enrollId, courseId;
    /**
     * Formats the certificate end date as year/month/day.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
    // 卡片
    private TextView carTitleText, cardNoText, nameText, timeText;
    private ImageView teacherImage, cardImage;
    private TextView shareButton;
    /**
     * Holds the id of the latest share so that results from other shares are ignored.
     */
    private String transaction;
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This registration is paired with the unregister in onDestroy and is needed for
        // onEventMainThread to receive share results.
        EventBus.getDefault().register(this);

        enrollId = getIntent().getStringExtra("enrollId");
        courseId = getIntent().getStringExtra("courseId");

        setContentView(R.layout.activity_bear_course_card);
        initView();

        // The cache policy is handed to HttpHelper along with the request.
        getCard(CachePolicy.POLICY_ON_NET_ERROR);
    }

    /**获取中文的拼音*/
    public static String getPinYin(String inputString) {
        HanziToPinyin instance = HanziToPinyin.getInstance();
        ArrayList<HanziToPinyin.Token> tokens = instance.get(inputString);
        StringBuilder sb = new StringBuilder();
        // Tokens of type 2 contribute their target text and all other tokens their source text; if
        // no tokens come back, the result is an empty string.
        if (tokens != null && tokens.size() > 0) {
            for (HanziToPinyin.Token token : tokens) {
                // 2: 拼音类型的 token
                if (2 == token.type) {
                    sb.append(token.target);
                } else {
                    sb.append(token.source);
                }
            }
        }
        return sb.toString().toLowerCase();

    }

    private void initView() {
        initBackView();

        titleText.setText("贝尔证书");
        rightButton.setVisibility(View.GONE);

        carTitleText = (TextView) findViewById(R.id.card_title_text);
        cardNoText = (TextView) findViewById(R.id.card_no_text);
        nameText = (TextView) findViewById(R.id.name_text);
        teacherImage = (ImageView) findViewById(R.id.teacher_image);
        cardImage = (ImageView) findViewById(R.id.card_image);
        timeText = (TextView) findViewById(R.id.time_text);
        shareButton = (TextView) findViewById(R.id.share_button);
        emptyView = findViewById(R.id.bear_course_card_empty_view);
        // Giving the empty view a click listener makes it clickable, so touches on it are consumed
        // instead of reaching the card beneath.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.bear_card_apply_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webIntent = new Intent(BearCourseCardActivity.this, BearX5WebViewActivity.class);
                webIntent.putExtra("title", "贝尔生存训练营");
                webIntent.putExtra("share", false);
                webIntent.putExtra("url", "http://www.h5host.example/h5/web-new-training-list/index.html?type=bear");
                startActivity(webIntent);
                // This screen closes after the web page is opened.
                finish();
            }
        });

        final View cardView = findViewById(R.id.card_layout);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card layout is drawn at its current on-screen size into a new bitmap, so the
                // saved image matches what is displayed.
                Bitmap bitmap = Bitmap.createBitmap(cardView.getWidth(), cardView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                cardView.draw(canvas);

                File file = BitmapUtil.saveBitmap(bitmap);

                Intent intent = new Intent(BearCourseCardActivity.this, ImageActivity.class);
                intent.putExtra("path", file.getAbsolutePath());
                startActivity(intent);
                overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap bitmap = Bitmap.createBitmap(cardView.getWidth(), cardView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                cardView.draw(canvas);

                // A UUID with its hyphens removed gives a 32-character id, and the same id is
                // matched later in onEventMainThread.
                transaction = UUID.randomUUID().toString().replaceAll("-", "");
                WXShareHelper.getInstance().sharePic(getResources().getString(R.string.app_name), bitmap, false, transaction);
            }
        });
    }

    private void getCard(CachePolicy cachePolicy) {
        HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/bearcamp/certificate"), cachePolicy, new AbstractHttpListener() {
            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    String cer_id = JSONUtil.getString(response.jSON(), "cer_id");//证书编号
                    String cer_id2 = JSONUtil.getString(response.jSON(), "cer_id2");//证书编号
                    // A number that is empty or equal to the literal "None" counts as missing;
                    // only when both are missing is the empty view shown.
                    if ((TextUtils.isEmpty(cer_id) || TextUtils.equals("None", cer_id)) && (TextUtils.isEmpty(cer_id2) || TextUtils.equals("None", cer_id2))) {//判断cer_id和cer_id2是否都为空
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        String name = JSONUtil.getString(response.jSON(), "name");//证书姓名
                        double end_time = JSONUtil.getDouble(response.jSON(), "end_time");//结束时间
                        JSONArray ja = JSONUtil.getJSONArray(response.jSON(), "leader_stamp");//teacher
                        String course_name = JSONUtil.getString(response.jSON(), "course_name");
                        String other_members = JSONUtil.getString(response.jSON(), "other_member");//同行人
                        String pic_url = JSONUtil.getString(response.jSON(), "pic_url");//背景图
                        // 背景图
                        if (!TextUtils.isEmpty(pic_url)) {
                            ImageCacheUtil.bindImage(BearCourseCardActivity.this, cardImage, pic_url, "realImage", R.drawable.bear_course_card_bg);
                        }
                        // 同行人
                        if (!TextUtils.isEmpty(other_members)) {
                            //other_members 为 JSON 字符串数组
                            Gson gson = new Gson();
                            // other_member is a JSON array of names appended with commas: name "A"
                            // and ["B","C"] give "A,B,C".
                            List<String> other_memberList = gson.fromJson(other_members, ArrayList.class);
                            for (String otherName : other_memberList) {
                                name += "," + otherName;
                            }
                        }
                        int issues = JSONUtil.getInt(response.jSON(), "issues");//第几期
                        // The issue number is written out with NumberText in simplified Chinese
                        // and placed between "第" and "期" after the course name.
                        carTitleText.setText(course_name + " • " + "第" + NumberText.getInstance(NumberText.Lang.ChineseSimplified).getText(issues) + "期");
                        // cer_id wins unless it is missing: cer_id "None" and cer_id2 "B12" show
                        // B12.
                        cardNoText.setText("编号:" + (TextUtils.isEmpty(cer_id) || TextUtils.equals("None", cer_id) ? cer_id2 : cer_id));
                        nameText.setText(name);
                        // end_time is in epoch seconds, so it is scaled to milliseconds.
                        timeText.setText(sdf.format(new Date((long) (end_time * 1000))));
                        // teacher
                        if (ja != null && ja.length() > 0) {
                            ImageCacheUtil.bindImage(BearCourseCardActivity.this, teacherImage, JSONUtil.getStringAt(ja, 0));
                        }
                    }
                } else {
                    // On failure, the server's message is shown centered and the views keep their
                    // layout defaults.
                    AppUtils.showMsgCenter(BearCourseCardActivity.this, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                // A TreeMap keeps the parameter keys in sorted order; tk comes from the logged-in
                // user.
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("tk", loginUser.tk);
                params.put("course_id", courseId);
                params.put("enroll_id", enrollId);
                return params;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(AppBusEvent.WeixinEvent event) {
        // Only events of type 2 whose transaction equals the id stored by the share button are
        // handled.
        if (event.type == 2 && TextUtils.equals(event.transaction, transaction)) {
            String msg;
            // ERR_OK, ERR_USER_CANCEL and ERR_AUTH_DENIED each have their own message, and any
            // other status reports a failed share.
            switch (event.status) {
                case BaseResp.ErrCode.ERR_OK:
                    msg = "分享成功";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    msg = "分享取消";
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    msg = "分享被拒绝";
                    break;
                default:
                    msg = "分享失败";
                    break;
            }
            AppUtils.showMsg(this, msg);
        }
    }
}
