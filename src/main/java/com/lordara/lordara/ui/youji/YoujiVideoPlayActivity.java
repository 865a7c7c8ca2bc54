package com.lordara.lordara.ui.youji;

import android.os.Bundle;

import com.google.gson.Gson;
import com.lordara.lordara.bean.YoujiVideoInfo;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.discovery.VideoPlayerActivity;

/**
 * Plays the video of a video travel note (the "youji" extra, layout_type 2): its content is a
 * YoujiVideoInfo JSON whose video_url is handed to the player as "playUrl". Without a url the
 * player shows its message and closes.
 */
public class YoujiVideoPlayActivity extends VideoPlayerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Youji youji = getIntent().getParcelableExtra("youji");
        YoujiVideoInfo youjiVideoInfo = null;
        if (youji != null) {
            try {
                youjiVideoInfo = new Gson().fromJson(youji.content, YoujiVideoInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (youjiVideoInfo != null) {
            getIntent().putExtra("playUrl", youjiVideoInfo.getVideo_url());
        }
        super.onCreate(savedInstanceState);
    }
}
