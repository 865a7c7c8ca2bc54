/*
 * Shows a certificate card for the logged-in user and lets them view it full screen or share it as
 * a picture. onCreate builds the views first and then posts the user's token to
 * "/bearcamp/certificate". On success, doInUI fills the title, certificate number, member names,
 * end date and first stamp image from the JSON response. Both click handlers draw the same card
 * layout into a new bitmap at the layout's current size. A tap on the card saves that bitmap and
 * opens it in ImageActivity; the share button hands it to WXShareHelper.
 */
package com.lordara.lordara.ui.teacher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.util.NumberText;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.LeaderInfoBean;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.WXShareHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;

public class BearTeacherCourseCardActivity extends BaseBackTextActivity {

    private TextView carTitleText;
    private TextView cardNoText;
    private TextView nameText;
    private ImageView teacherImage;
    private TextView timeText;
    private TextView shareButton;

    private LeaderInfoBean leaderInfoBean;

    /**
     * Formats the certificate end date as year/month/day in the device's default locale.
     */
    private SimpleDateFormat sdf  = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        leaderInfoBean = (LeaderInfoBean)getIntent().getSerializableExtra("leaderInfo");
        setContentView(R.layout.bear_teacher_coursecard_layout);
        initView();
        // The request is sent only after initView, so the views that doInUI writes into already
        // exist.
        getCard(CachePolicy.POLICY_ON_NET_ERROR);
    }

    private void initView() {
        initBackView();
        titleText.setText("贝尔证书");

        rightButton.setVisibility(View.GONE);
        carTitleText = (TextView)findViewById(R.id.card_title_text);
        cardNoText = (TextView)findViewById(R.id.card_no_text);
        nameText = (TextView)findViewById(R.id.name_text);
        teacherImage = (ImageView)findViewById(R.id.teacher_image);
        timeText = (TextView)findViewById(R.id.time_text);
        shareButton = (TextView)findViewById(R.id.share_button);

        final View cardView = findViewById(R.id.card_layout);

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Width and height come from the laid-out card view, and createBitmap requires
                // both to be above zero, so this expects the card to have been measured.
                Bitmap bitmap = Bitmap.createBitmap(cardView.getWidth(),
                        cardView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                cardView.draw(canvas);

                // The saved file's absolute path is the only thing passed to ImageActivity, under
                // the "path" extra.
                File file = BitmapUtil.saveBitmap(bitmap);

                Intent intent = new Intent(BearTeacherCourseCardActivity.this, ImageActivity.class);
                intent.putExtra("path", file.getAbsolutePath());
                startActivity(intent);
                overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);

            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rendering as the card tap, but the bitmap is passed to the share helper in
                // memory and is not written to a file.
                Bitmap bitmap = Bitmap.createBitmap(cardView.getWidth(),
                        cardView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                cardView.draw(canvas);

                // The app name from resources is the share title; the false and null arguments are
                // passed through unchanged.
                WXShareHelper.getInstance().sharePic(getResources().getString(R.string.app_name), bitmap, false, null);

            }
        });
    }

    private void getCard(CachePolicy cachePolicy) {
        HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/bearcamp/certificate"), cachePolicy, new AbstractHttpListener() {
            @Override
            public void doInBackground(Request request, Response response) {
                if(response.getSuccess() >= Constants.STATUS_SUCCESS) {

                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                // Any status at or above STATUS_SUCCESS counts as success; anything lower shows
                // the server message instead.
                if(response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    String name = JSONUtil.getString(response.jSON(), "name");
                    double end_time = JSONUtil.getDouble(response.jSON(), "end_time");
                    JSONArray jsonArray = JSONUtil.getJSONArray(response.jSON(), "leader_stamp");
                    String course_name = JSONUtil.getString(response.jSON(), "course_name");
                    String other_members = JSONUtil.getString(response.jSON(), "other_member");
                    // other_member holds a JSON array string that Gson parses into a list, and
                    // each entry is appended after a comma, so name "A" with other_member
                    // ["B","C"] displays as "A,B,C".
                    if(!TextUtils.isEmpty(other_members)) {
                        Gson gson = new Gson();
                        List<String> other_memberList = gson.fromJson(other_members, ArrayList.class);

                        for(String otherName : other_memberList) {
                            name += "," + otherName;
                        }
                    }
                    String cer_id = JSONUtil.getString(response.jSON(), "cer_id");
                    int issues = JSONUtil.getInt(response.jSON(), "issues");

                    // The title is the course name, a separator dot, then "第", the issue number
                    // written out by NumberText in simplified Chinese, then "期".
                    carTitleText.setText(course_name+" • 第"+NumberText.getInstance(NumberText.Lang.ChineseSimplified)
                            .getText(issues) + "期");
                    cardNoText.setText("贝尔编号:"+cer_id);
                    nameText.setText(name);
                    // end_time is in seconds and Date takes milliseconds, hence the times 1000:
                    // 86400 becomes 86,400,000 ms, one day after the epoch.
                    timeText.setText(sdf.format(new Date((long)(end_time * 1000))));

                    // Only the first stamp URL is shown; a missing or empty leader_stamp array
                    // leaves the image view as laid out.
                    if(jsonArray != null && jsonArray.length() > 0) {
                        ImageCacheUtil.bindImage(BearTeacherCourseCardActivity.this, teacherImage,
                                JSONUtil.getStringAt(jsonArray, 0));
                    }
                }else {
                    AppUtils.showMsgCenter(BearTeacherCourseCardActivity.this, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                // The token is the only request parameter.
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("tk", loginUser.tk);
                return params;
            }
        });
    }

}
