/*
 * Shows a cover and text, and swaps the cover for an inline VideoView on tap. The setters must run
 * before onActivityCreated, which reads them once to pick cover, text and videoUrl, preferring the
 * apply info when both are set. The cover comes back on completion or error. onStop and onResume
 * pair through pausedByStop, so only a video that was playing starts again.
 */
package com.lordara.lordara.ui.knot;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.KnotApplyVideoInfo;
import com.lordara.lordara.bean.OutdoorsActiveLiveInfo;
import com.lordara.lordara.bean.OutdoorsActivityLiveVideoData;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.utils.AppUtils;

/**
 * The video pane of KnotApplyInfoActivity: cover and text of a knot apply video (type 0) or of a
 * knot live video whose info is an OutdoorsActivityLiveVideoData (type 1). Tapping the cover plays
 * the video in place. The activity calls onStop by hand to pause it under the comment panel, and
 * onResume to go on playing once the panel is closed.
 */
public class KnotApplyInfoVideoFragment extends BaseFragment implements View.OnClickListener {
    private String titleStr;
    private KnotApplyVideoInfo knotApplyVideoInfo;
    private OutdoorsActiveLiveInfo outdoorsActiveLiveInfo;

    private VideoView videoView;
    private View coverView;
    /**
     * Stays null for live info whose info is not video data or has no video info, so a tap only
     * shows the invalid-video message.
     */
    private String videoUrl;
    // set when onStop paused a playing video, so onResume plays it on
    private boolean pausedByStop;

    public void setTitleStr(String titleStr) {
        this.titleStr = titleStr;
    }

    public void setKnotApplyVideoInfo(KnotApplyVideoInfo knotApplyVideoInfo) {
        this.knotApplyVideoInfo = knotApplyVideoInfo;
    }

    public void setOutdoorsActiveLiveInfo(OutdoorsActiveLiveInfo outdoorsActiveLiveInfo) {
        this.outdoorsActiveLiveInfo = outdoorsActiveLiveInfo;
    }

    @Override
    protected View getLoadingTargetView() {
        return null;
    }

    @Override
    public boolean myTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.knot_apply_info_video_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        videoView = (VideoView) findViewById(R.id.knot_video_view);
        coverView = findViewById(R.id.knot_video_cover_view);
        String cover = null;
        String text = null;
        if (knotApplyVideoInfo != null) {
            cover = knotApplyVideoInfo.getPic();
            text = knotApplyVideoInfo.getDesc();
            videoUrl = knotApplyVideoInfo.getUrl();
        } else if (outdoorsActiveLiveInfo != null && outdoorsActiveLiveInfo.getInfo() instanceof OutdoorsActivityLiveVideoData) {
            OutdoorsActivityLiveVideoData data = (OutdoorsActivityLiveVideoData) outdoorsActiveLiveInfo.getInfo();
            text = data.getText();
            // Without video info, only the text is filled and the cover stays unset.
            if (data.getVideoInfo() != null) {
                cover = data.getVideoInfo().getCoverImage();
                videoUrl = data.getVideoInfo().getUrl();
            }
        }
        ((TextView) findViewById(R.id.knot_video_desc_text)).setText(text);
        ImageCacheUtil.bindImage(mActivity, (ImageView) findViewById(R.id.knot_video_cover_image), cover, "media", R.drawable.lordara_item_bg);
        coverView.setOnClickListener(this);
        videoView.setMediaController(new MediaController(mActivity));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // With the cover back over the finished video, the next tap goes through onClick
                // and plays it again from the start.
                coverView.setVisibility(View.VISIBLE);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AppUtils.showMsgCenter(mActivity, "视频播放失败");
                coverView.setVisibility(View.VISIBLE);
                // True marks the error handled, so VideoView shows no dialog of its own; the cover
                // is shown again, so a tap tries once more.
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (TextUtils.isEmpty(videoUrl)) {
            AppUtils.showMsgCenter(mActivity, "无效的视频");
            return;
        }
        coverView.setVisibility(View.GONE);
        // The path is set again on each tap, so playback restarts instead of resuming where it
        // stopped.
        videoView.setVideoPath(videoUrl);
        videoView.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag clears first, so a repeated onResume starts nothing; a video the user paused,
        // or never started, stays as it is.
        if (pausedByStop && videoView != null) {
            pausedByStop = false;
            videoView.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // isPlaying is false for a paused or finished video, so the flag is set only when playback
        // was running.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            pausedByStop = true;
        }
    }

    @Override
    public void onDestroyView() {
        if (videoView != null) {
            videoView.stopPlayback();
            // After nulling, onResume and onStop skip the video once the view is gone.
            videoView = null;
        }
        super.onDestroyView();
    }
}
