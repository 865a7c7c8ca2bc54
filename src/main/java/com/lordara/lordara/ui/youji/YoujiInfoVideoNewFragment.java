/*
 * Shows one video youji. It reads the Youji passed under the "youji" argument and fills in its
 * title, read count and cover image. It parses the entry's content string with Gson into a
 * YoujiVideoInfo to get the duration and description. onActivityCreated runs the view lookup
 * before initData, because initData writes into those views. Tapping the cover opens
 * YoujiVideoPlayActivity with the current youji.
 */
package com.lordara.lordara.ui.youji;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.lordara.R;
import com.lordara.lordara.bean.YoujiVideoInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;

public class YoujiInfoVideoNewFragment extends BaseFragment implements View.OnClickListener {
    private TextView youjiTitleText;
    private TextView timeText;
    private TextView readNumText;
    private Youji youji;
    private ImageView videoImage;
    private TextView contentText;
    private YoujiVideoInfo youjiVideoInfo;

    @Override
    protected View getLoadingTargetView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.youji_info_video_new_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires arguments to be set on the fragment; if there is no "youji" entry, youji stays
        // null and initData fills nothing.
        youji = getArguments().getParcelable("youji");
        initView();
        initListener();
        initData();
    }

    @Override
    public boolean myTouch(View v, MotionEvent event) {
        return false;
    }

    protected void initView() {
        youjiTitleText = (TextView) findViewById(R.id.youji_title_text);
        timeText = (TextView) findViewById(R.id.time_text);
        readNumText = (TextView) findViewById(R.id.read_num_text);
        contentText = (TextView) findViewById(R.id.youji_info_content_text);
        // Sizes the video area as a 3:2 box from the screen width, e.g. a width of 1080 gives a
        // height of 720.
        findViewById(R.id.youji_info_video_view).getLayoutParams().height = (int) (AppUtils.getScreenWidth() / 1.5f);
        videoImage = (ImageView) findViewById(R.id.youji_info_video_image);
        videoImage.setOnClickListener(this);
    }

    private void initListener() {

    }

    private void initData() {
        if (youji != null) {
            youjiTitleText.setText(youji.title);
            // Concatenating with an empty string makes the value a String, so setText shows it as
            // text.
            readNumText.setText("" + youji.read_num);
            try {
                // Malformed JSON is printed and swallowed, which leaves youjiVideoInfo as it was,
                // so the else branch below covers it.
                youjiVideoInfo = new Gson().fromJson(youji.content,YoujiVideoInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (youjiVideoInfo != null) {
                timeText.setText(TimeUtil.getYoujiVideoShowTime(youjiVideoInfo.getVideo_time()));
                contentText.setText(youjiVideoInfo.getDescription());
            }else {
                // Placeholder duration shown when the content could not be parsed.
                timeText.setText("00 : 00 : 00");
            }
            ImageCacheUtil.bindImage(mActivity, videoImage, youji.cover_image, "media", R.drawable.lordara_item_bg);
        }
    }

    /**
     * Only replaces the stored youji, so later cover taps send the new one to the player; the
     * displayed fields are set only by initData.
     */
    public void refreshYoujiData(Youji newYoujji) {
        this.youji = newYoujji;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.youji_info_video_image:
                Intent intent = new Intent(mActivity, YoujiVideoPlayActivity.class);
                intent.putExtra("youji", youji);
                mActivity.startActivity(intent);
                break;
            default:
                break;
        }
    }

}
