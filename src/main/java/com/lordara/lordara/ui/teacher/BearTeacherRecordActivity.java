/*
 * Shows a leader's profile page from the LeaderInfoBean passed in the "leaderInfo" extra: avatar,
 * name with a gender icon to its right, and introduction text. No network request is made;
 * everything comes from the bean.
 */
package com.lordara.lordara.ui.teacher;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.LeaderInfoBean;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.ui.base.BaseBackTextActivity;

public class BearTeacherRecordActivity extends BaseBackTextActivity{

    private ImageView headImg;
    private TextView teacherNameTv;
    private TextView contentTv;
    private LeaderInfoBean leaderInfoBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bear_teache_record);
        // The caller must supply this extra; initView reads it without a null check.
        leaderInfoBean = (LeaderInfoBean) getIntent().getSerializableExtra("leaderInfo");
        initView();
    }
    private void initView(){
        initBackView();
        titleText.setText("履历");
        headImg = (ImageView) findViewById(R.id.bear_teacher_header_img);
        teacherNameTv = (TextView) findViewById(R.id.bear_teacher_name_tv);
        contentTv = (TextView) findViewById(R.id.bear_teacher_content_tv);
        ImageCacheUtil.bindImage(this,headImg,leaderInfoBean.getIcon());
        teacherNameTv.setText(leaderInfoBean.getName());
        // Only "男" and "女" get an icon; any other value, null included, clears the compound
        // drawables, since TextUtils.equals accepts null.
        if(TextUtils.equals("男", leaderInfoBean.getGender())){
            teacherNameTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bear_teacher_sex_man_ico, 0);
        } else if(TextUtils.equals(leaderInfoBean.getGender(), "女")){
            teacherNameTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bear_teacher_sex_woman_ico, 0);
        } else {
            teacherNameTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        contentTv.setText(leaderInfoBean.getIntroduction());
    }
}
