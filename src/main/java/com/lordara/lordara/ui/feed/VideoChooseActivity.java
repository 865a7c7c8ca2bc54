/*
 * Lists the device's videos in a grid and passes the chosen one on. The load is deferred through
 * the main-thread handler, runs VideoProvider on a single worker thread, and reports completion
 * through the same handler, which then builds the adapter. The destroyed flag, together with
 * clearing pending messages in onDestroy, stops a late result from touching views. When the "type"
 * extra is "bear", the choice is posted on the EventBus instead of opening the video editor.
 */
package com.lordara.lordara.ui.feed;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.helper.VideoProvider;
import com.lordara.lordara.model.VideoInfo;
import com.lordara.lordara.ui.adapter.VideoChooseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * @ClassName: VideoChooseActivity
 * @Description: 视频选择界面
 */
public class VideoChooseActivity extends BaseBackTextActivity {
	private GridView gridView;
	private TextView youkuButton;
	private List<VideoInfo> list;
	private String type;
	private VideoChooseAdapter adapter;
	private boolean destroyed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null; it is compared only after an emptiness check.
		type = getIntent().getStringExtra("type");
		setContentView(R.layout.activity_videochoose);
		initView();
		showLoading();
	}

	protected void initView() {
		initBackView();
		titleText.setText("视频");
		rightButton.setText("下一步");
		gridView = (GridView) findViewById(R.id.gridview);
		youkuButton = (TextView) findViewById(R.id.youku_button);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		rightButton.setOnClickListener(buttonOnClickListener);
		youkuButton.setOnClickListener(buttonOnClickListener);
		// Loading starts 500 ms after the views are set up; posted on the handler, as the grid is
		// taken out of the window while the loading view stands in for it.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadVideo();

			}
		}, 500);

	}

	private void loadVideo() {

		// Each load uses a fresh single-thread executor. Calling shutdown right after execute
		// still lets the queued task run to completion, after which the thread ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				VideoProvider itemProvider = new VideoProvider(VideoChooseActivity.this);
				// Written on the worker thread and read by handleMessage on the main thread after
				// the message below is sent.
				list = itemProvider.getList();
				handler.sendEmptyMessage(0);
			}
		});
		executor.shutdown();
	}

	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and handleMessage runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Ignores a result that arrives after onDestroy.
			if (destroyed) {
				return;
			}
			hideLoading();
			adapter = new VideoChooseAdapter(VideoChooseActivity.this, list);
			gridView.setAdapter(adapter);
		}
	};

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.youku_button:
				Intent intent = new Intent(VideoChooseActivity.this, YoukuChooseActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.right_button:
				// the adapter only exists once the videos have been loaded
				if (adapter != null && adapter.selPosition >= 0) {
					VideoInfo video = (VideoInfo) adapter.getItem(adapter.selPosition);
					// Callers of type "bear" get a VideoEvent with code 1 carrying the video.
					// Other callers open the video editor with the video as the "video" extra.
					// Both paths close this screen.
					if(!TextUtils.isEmpty(type)&&type.equals("bear")){
						EventBus.getDefault().post(new AppBusEvent.VideoEvent(1, video));
					}else{
						Intent in = new Intent(VideoChooseActivity.this, FeedAddVideoActivity.class);
						in.putExtra("video", video);
						startActivity(in);
					}
					finish();
				}
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		destroyed = true;
		// Passing null drops every pending callback and message, including the delayed load
		// runnable and any completion message.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected View getLoadingTargetView() {
		return gridView;
	}

}
