/*
 * Plays the video of the "playUrl" extra in a VideoView with a MediaController, and leaves with a
 * centred message when the extra is empty or playback fails. The video pauses with the screen and
 * is released on destroy.
 */
package com.lordara.lordara.ui.discovery;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lordara.lordara.R;
import com.lordara.lordara.ui.base.BaseActivity;
import com.lordara.lordara.utils.AppUtils;

/**
 * Full-screen player for the "playUrl" extra, a local file path or a remote url.
 */
public class VideoPlayerActivity extends BaseActivity {
    private VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String playUrl = getIntent().getStringExtra("playUrl");
        // An empty extra finishes before any layout is set, so videoView stays null, which the
        // null checks in onPause and onDestroy allow for.
        if (TextUtils.isEmpty(playUrl)) {
            AppUtils.showMsgCenter(this, "无效的视频");
            finish();
            return;
        }
        setContentView(R.layout.activity_video_player);
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AppUtils.showMsgCenter(VideoPlayerActivity.this, "视频播放失败");
                finish();
                // Returning true marks the error handled, so VideoView shows no dialog of its own.
                return true;
            }
        });
        // A path without a scheme is played as a local file.
        videoView.setVideoPath(playUrl);
        videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
