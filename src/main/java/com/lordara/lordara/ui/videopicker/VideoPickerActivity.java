/*
 * Shows the device's videos in a grid and returns the one the user picks to the calling screen.
 * onCreate reads the count extras and builds an empty grid. Half a second later loadVideo queries
 * VideoProvider on a background thread and posts the results to the main thread, where they are
 * added to the adapter. The right button sends back the video at the adapter's selected position
 * as the "video" extra with RESULT_OK, after filling in its thumbnail path from VideoDiskCache.
 */
package com.lordara.lordara.ui.videopicker;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.VideoDiskCache;
import com.lordara.lordara.helper.VideoProvider;
import com.lordara.lordara.model.VideoInfo;
import com.lordara.lordara.ui.adapter.VideoChooseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoPickerActivity extends BaseBackTextActivity {
    public static final int DEFAULT_MAX_COUNT = 9;
    public static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    public static final String EXTRA_HAD_COUNT = "HAD_COUNT";
    public static final String EXTRA_RESET_PHOTOS = "RESET_PHOTOS";
    public static final String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
    public static final String KEY_SELECTED_VIDEOS = "SELECTED_VIDEOS";
    private int maxCount = DEFAULT_MAX_COUNT, hadCount = 0;
    private VideoChooseAdapter adapter;
    private GridView gridView;
    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so runnables posted here run on the UI thread.
     */
    private Handler handler = new Handler();
    private List<VideoInfo> list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videopicker);
        maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, DEFAULT_MAX_COUNT);
        hadCount = getIntent().getIntExtra(EXTRA_HAD_COUNT, 0);
        getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        initView();
    }

    protected void initView() {
        initBackView();
        titleText.setText("本地视频");
        rightButton.setText("下一步");
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        rightButton.setOnClickListener(buttonOnClickListener);
        // The grid starts empty, and rows appear only once loadVideo's posted runnable adds the
        // provider's results to adapter.list.
        list = new ArrayList<VideoInfo>();
        adapter = new VideoChooseAdapter(this, list);
        gridView.setAdapter(adapter);
        // Loading is posted with a 500 ms delay, so the screen is laid out and shown before the
        // video query starts.
        gridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadVideo();
            }
        }, 500);
    }

    /**
     * A fresh single-thread executor runs each load. Calling shutdown right after execute lets the
     * queued task finish and then lets the thread end, without blocking the caller.
     */
    private void loadVideo() {
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        singleThreadExecutor.execute(new Runnable() {
            public void run() {
                VideoProvider videoProvider = new VideoProvider(VideoPickerActivity.this);
                List<VideoInfo> videoInfos = videoProvider.getList();
                // The adapter's list is changed and notified only inside this post to the
                // main-thread handler, never from the worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.list.addAll(videoInfos);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        singleThreadExecutor.shutdown();
    }

    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.right_button:
                    // A negative selPosition means nothing is selected, so the button does nothing
                    // and the screen stays open.
                    if (adapter.selPosition >= 0) {
                        VideoInfo video = (VideoInfo) adapter.getItem(adapter.selPosition);
                        // The thumbnail path is looked up by the video's file path at the moment
                        // of return, so the result carries both the video and its cached thumbnail
                        // path.
                        String thumbPath = VideoDiskCache.getInstance().getCacheThumbPath(video.getPath());
                        video.setImagePath(thumbPath);
                        Intent intent = new Intent();
                        intent.putExtra("video", video);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
            }
        }
    };
}
