package com.qd.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lordara.lordara.model.VideoInfo;
import com.lordara.lordara.ui.feed.FeedAddVideoActivity;
import com.lordara.lordara.ui.video.MediaRecorderActivity;

/**
 * The video recorder screen. No camera recorder is available, so it has the user pick a local
 * video through MediaRecorderActivity. Started for a result, it answers RESULT_OK with the
 * VideoInfo extra "video"; started plainly (the publish menu), it opens FeedAddVideoActivity with
 * that video. Either way it closes once the pick is done or cancelled.
 */
public class FFmpegRecorderActivity extends Activity {
	private static final int REQUEST_VIDEO = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(this, MediaRecorderActivity.class), REQUEST_VIDEO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_VIDEO) {
			return;
		}
		if (resultCode == RESULT_OK && data != null && data.hasExtra("video")) {
			if (getCallingActivity() != null) {
				setResult(RESULT_OK, data);
			} else {
				VideoInfo videoInfo = data.getParcelableExtra("video");
				Intent intent = new Intent(this, FeedAddVideoActivity.class);
				intent.putExtra("video", videoInfo);
				startActivity(intent);
			}
		}
		finish();
	}
}
