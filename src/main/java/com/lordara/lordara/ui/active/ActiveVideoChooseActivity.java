/*
 * Lets the user pick a video from a grid. Half a second after setup, loadVideo queries a
 * VideoProvider on a worker thread, stores the result in the shared list field and signals the
 * handler. The handler runs on the main thread and either shows the empty view or builds the grid
 * adapter. The empty view's retry runs loadVideo again.
 */
package com.lordara.lordara.ui.active;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lordara.lordara.R;
import com.lordara.lordara.helper.VideoProvider;
import com.lordara.lordara.model.VideoInfo;
import com.lordara.lordara.ui.adapter.VideoChooseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActiveVideoChooseActivity extends BaseBackTextActivity {
	
	public static String VIDEOPATH ="videoPath";
	public static String VIDEOIMAGE ="videoImage";
	private GridView gridView;
	private VideoChooseAdapter adapter;
	private List<VideoInfo> list;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activevideochoose);
		initView();
	}
	
	protected void initView() {
		initBackView();
		titleText.setText("选择视频");
		rightButton.setText("确定");
		gridView = (GridView)findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		rightButton.setOnClickListener(buttonOnClickListener);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
			}
		});
		// Loading starts 500 ms after initView rather than directly inside onCreate.
		gridView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loadVideo();
			}
		}, 500);
	}
	
	
	// Queries the videos off the UI thread, then hands the result to the handler
	private void loadVideo() {
		// Each call, including every retry, creates its own single-thread executor, shut down once its task ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				VideoProvider videoProvider = new VideoProvider(ActiveVideoChooseActivity.this);
				// This field is written on the worker thread and read in handleMessage, and the
				// message sent next orders the read after the write.
				list = videoProvider.getList();
				handler.sendEmptyMessage(0);
			}
		});
		executor.shutdown();
	}
	/**
	 * This is created while the activity is constructed on the main thread, so messages are
	 * handled on the main looper. msg.what is ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(list.size()==0){
				showEmpty();
			}else{
				adapter = new VideoChooseAdapter(ActiveVideoChooseActivity.this, list);
				gridView.setAdapter(adapter);
			}
		};
	};
	
	View.OnClickListener buttonOnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			v.getId();
		}
	};
	@Override
	protected View getLoadingTargetView() {
		// The empty view replaces the grid.
		return gridView;
	}
	
	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoading();
				loadVideo();
			}
		});
	}
}
