/*
 * Lets the user pick a new group background from a grid. Position 0 takes a photo with the system
 * camera, position 1 opens a single-photo picker, and any other item is posted at once using its
 * string value. Camera and album results both go through Crop at 16:9 into a "cropped" file in the
 * cache dir, and the crop result's path is posted. Every choice reaches listeners as a GroupEvent
 * of type 8 with field "gbu" on the EventBus, and then the screen finishes. Nothing is uploaded
 * here.
 */
package com.lordara.lordara.ui.group;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lordara.libs.crop.Crop;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.ui.adapter.GroupBackgroundAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

public class GroupBackgroundActivity extends BaseBackTextActivity {
	private GridView mGridView;
	private GroupBackgroundAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_background);
		initView();
		showLoading();
		// Grid setup waits 300 ms behind the loading indicator. The adapter and item clicks exist
		// only after this runnable runs. Posted on a handler, as the grid is out of the window
		// while the loading view stands in for it.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// A transparent selector removes the default press highlight from grid cells.
				mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				rightButton
						.setOnClickListener(GroupBackgroundActivity.this.buttonOnClickListener);
				adapter = new GroupBackgroundAdapter(GroupBackgroundActivity.this);
				mGridView.setAdapter(adapter);
				mGridView
						.setOnItemClickListener(new GridView.OnItemClickListener() {

							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// The first two grid positions are actions rather than
								// backgrounds: 0 opens the camera and 1 opens the album.
								if (position == 0) {
									try {
										Intent intent = new Intent(
												"android.media.action.IMAGE_CAPTURE");
										// The "output" extra makes the camera write the full image
										// to temp/camera_image.jpg. Request code 3 in
										// onActivityResult crops that same path, so the two file
										// names must stay equal.
										intent.putExtra(
												"output",
												Uri.fromFile(new File(FileUtil
														.getTempDir(),
														"camera_image.jpg")));

										startActivityForResult(intent, 3);
									} catch (Exception e) {
										// Starting the capture intent throws when no camera app
										// can handle it. The user then gets a message and stays on
										// the grid.
										AppUtils.showMsgCenter(
												GroupBackgroundActivity.this,
												"未找到系统相机程序");
									}
								} else if (position == 1) {

									PhotoPickerIntent intent = new PhotoPickerIntent(
											GroupBackgroundActivity.this);
									// The picker returns exactly one path, under
									// "SELECTED_PHOTOS", and shows no camera tile because position
									// 0 already covers that.
									intent.setPhotoCount(1);
									intent.setShowCamera(false);
									startActivityForResult(intent, Constants.CODE_ALBUM);

								} else {
									// Preset backgrounds skip cropping: the adapter item's string
									// is posted directly as the new "gbu" value.
									EventBus.getDefault().post(new AppBusEvent.GroupEvent(8,"gbu",parent.getItemAtPosition(position).toString()));
									finish();
								}
							}
						});
				hideLoading();
			}
		}, 300L);
	}

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			
			}
		}
	};

	protected void initView() {
		initBackView();
		titleText.setText("更换背景");
		rightButton.setVisibility(View.GONE);
		mGridView = (GridView) findViewById(R.id.gridview);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, and the screen stays open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				// Camera output is cropped into cacheDir/cropped, the same file the album path
				// uses, so each crop overwrites the last one.
				Crop.of(Uri.fromFile(new File(FileUtil.getTempDir(), "camera_image.jpg")),
						Uri.fromFile(new File(getCacheDir(), "cropped"))).withAspect(16, 9).start(this);
				break;
			case Constants.CODE_ALBUM:

				List<String> photos = null;
				Uri source = null;

				// source is set only when the result carries at least one path, and then only the
				// first path is used.
				if (data != null) {
					photos = data
							.getStringArrayListExtra("SELECTED_PHOTOS");
				}
				if (photos != null && photos.size() > 0) {
					File uploadFile = new File(photos.get(0));
					source = Uri.fromFile(uploadFile);
				}

				// 裁剪为16:9
				Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
				Crop.of(source, destination).withAspect(16, 9).start(this);
				break;

			case Crop.REQUEST_CROP:
				// Crop.getOutput reads back the destination Uri that was given when the crop
				// started.
				destination = Crop.getOutput(data);
				File uploadFile = new File(destination.getPath());
				// The local file path is posted in the same type-8 "gbu" event as preset items. A
				// receiver therefore gets either an adapter string or an absolute file path.
				EventBus.getDefault().post(
						new AppBusEvent.GroupEvent(8,"gbu", uploadFile.getAbsolutePath()));
				
				finish();
			}
		}
	}

	@Override
	protected View getLoadingTargetView() {
		// This returns the grid as the loading target, which pairs with showLoading and the
		// delayed hideLoading in onCreate.
		return mGridView;
	}
}
