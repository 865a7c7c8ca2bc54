package com.lordara.lordara.ui.base;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.SharePrefUtil;

/**
 * First launch: plays the welcome video (raw resource "welcome_video") when the app has one, then
 * marks the first entry done and goes on to MainActivity. The skip button, the end of the video
 * or a playback error all go on at once.
 */
public class WelcomeVideoActivity extends BaseActivity {
    private VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int videoId = getResources().getIdentifier("welcome_video", "raw", getPackageName());
        if (videoId == 0) {
            goMain();
            return;
        }
        setContentView(R.layout.activity_welcome_video);
        videoView = (VideoView) findViewById(R.id.video_view);
        findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMain();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                goMain();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                goMain();
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + videoId));
        videoView.start();
    }

    private void goMain() {
        if (isFinishing()) {
            return;
        }
        SharePrefUtil.getInstance().setFirstEnterApp(false);
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
