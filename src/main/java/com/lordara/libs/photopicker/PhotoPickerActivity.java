/*
 * Lets the user pick images from MediaStore, or take one with the camera, and returns their file
 * paths as "SELECTED_PHOTOS". When the camera cell is shown it comes first, so grid positions are
 * one ahead of the photo list. onPick toggles the selection, keeps to the limit, or returns at
 * once when only one may be chosen. Photos load on a background thread once the read permission is
 * held. A camera shot is copied into the app's image folder, added to the selection and returned
 * at once. The selection and camera Uri are saved in onSaveInstanceState.
 */
package com.lordara.libs.photopicker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 从相册（MediaStore）选图片，或拍照；返回 RESULT_OK 与 "SELECTED_PHOTOS"（图片文件路径列表）。
 * 只能选一张时点一下即返回，否则勾选后点“完成”。
 */
public class PhotoPickerActivity extends Activity {
	/**
	 * These extra keys are the ones PhotoPickerIntent writes.
	 */
	public static final String EXTRA_MAX_COUNT = "MAX_COUNT";
	public static final String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
	public static final String EXTRA_HAD_COUNT = "HAD_COUNT";
	public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";

	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_READ = 2;

	private final List<String> photos = new ArrayList<String>();
	/**
	 * Paths in the order they were picked; each cell's number is its place in this order.
	 */
	private final ArrayList<String> selected = new ArrayList<String>();
	private int maxCount;
	private boolean showCamera;
	/**
	 * MediaStore entry the camera writes into. It is saved with the instance state so the result
	 * can still be read if this activity is recreated meanwhile.
	 */
	private Uri cameraUri;
	private TextView doneButton;
	private PhotoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.libs_photo_picker);
		// Slots left this time: for example, MAX_COUNT 9 and HAD_COUNT 7 give 2, and HAD_COUNT 10
		// gives 0, not a negative count.
		maxCount = Math.max(0, getIntent().getIntExtra(EXTRA_MAX_COUNT, 9) - getIntent().getIntExtra(EXTRA_HAD_COUNT, 0));
		showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, true);
		if (savedInstanceState != null) {
			cameraUri = savedInstanceState.getParcelable("cameraUri");
			ArrayList<String> saved = savedInstanceState.getStringArrayList("selected");
			if (saved != null)
				selected.addAll(saved);
		}
		doneButton = (TextView) findViewById(R.id.libs_picker_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(selected);
			}
		});
		findViewById(R.id.libs_picker_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// With a single slot a tap returns at once, so the done button is only shown when more
		// than one may be picked.
		doneButton.setVisibility(maxCount > 1 ? View.VISIBLE : View.GONE);
		GridView grid = (GridView) findViewById(R.id.libs_picker_grid);
		adapter = new PhotoAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onPick(position);
			}
		});
		refreshDone();
		// From API 33 images need READ_MEDIA_IMAGES; older versions use READ_EXTERNAL_STORAGE.
		String permission = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES"
				: Manifest.permission.READ_EXTERNAL_STORAGE;
		// Runtime permissions exist only from API 23, so below that the photos load straight away.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { permission }, REQUEST_READ);
		} else {
			loadPhotos();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cameraUri", cameraUri);
		outState.putStringArrayList("selected", selected);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, as when the request is interrupted, counts as a denial.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (requestCode == REQUEST_READ) {
			if (granted)
				loadPhotos();
			else
				Toast.makeText(this, "没有读取相册的权限", Toast.LENGTH_SHORT).show();
		} else if (requestCode == REQUEST_CAMERA && granted) {
			// The camera permission is only asked after openCamera hits a SecurityException, so
			// granting it retries the capture.
			openCamera();
		}
	}

	/** Image files in MediaStore, newest first, read off the main thread. */
	private void loadPhotos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<String> list = new ArrayList<String>();
				Cursor cursor = null;
				try {
					// Only rows with a size above 0 are queried, and DATA holds each row's file
					// path.
					cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media.DATA }, MediaStore.Images.Media.SIZE + " > ?",
							new String[] { "0" }, MediaStore.Images.Media.DATE_ADDED + " DESC");
					while (cursor != null && cursor.moveToNext()) {
						String path = cursor.getString(0);
						// Rows whose file no longer exists are skipped.
						if (path != null && new File(path).exists())
							list.add(path);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
				// The lists are changed only on the UI thread, where the adapter reads them.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						photos.clear();
						photos.addAll(list);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	private void onPick(int position) {
		// The camera cell still respects the limit, since a shot is added to the selection.
		if (showCamera && position == 0) {
			if (selected.size() >= maxCount)
				showLimit();
			else
				openCamera();
			return;
		}
		// For example, with the camera shown, grid position 3 is photos index 2.
		String path = photos.get(position - (showCamera ? 1 : 0));
		// A single-slot picker returns the tapped path without touching selected.
		if (maxCount == 1) {
			ArrayList<String> one = new ArrayList<String>();
			one.add(path);
			finishWith(one);
		} else if (selected.contains(path)) {
			selected.remove(path);
		} else if (selected.size() >= maxCount) {
			showLimit();
		} else {
			selected.add(path);
		}
		adapter.notifyDataSetChanged();
		refreshDone();
	}

	private void showLimit() {
		// The message names MAX_COUNT, not the slots left, so it says 9 even when HAD_COUNT is 7.
		Toast.makeText(this, "最多只能选择" + getIntent().getIntExtra(EXTRA_MAX_COUNT, 9) + "张", Toast.LENGTH_SHORT).show();
	}

	private void refreshDone() {
		// Shows picked over allowed, such as 2/5, and disables the button while nothing is picked.
		doneButton.setText("完成(" + selected.size() + "/" + maxCount + ")");
		doneButton.setEnabled(!selected.isEmpty());
	}

	/** The photo goes into MediaStore when possible, otherwise the camera's thumbnail is kept. */
	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// An empty MediaStore row is created for the full-size photo. Without it the camera
			// returns only a thumbnail Bitmap in the result's "data" extra.
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		} catch (Exception e) {
			cameraUri = null;
		}
		if (cameraUri != null)
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		try {
			// A SecurityException is taken as a missing camera permission, which is then
			// requested.
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (SecurityException e) {
			if (Build.VERSION.SDK_INT >= 23)
				requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
		} catch (Exception e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CAMERA)
			return;
		if (resultCode != RESULT_OK) {
			// A cancelled shot deletes the empty MediaStore row created in openCamera.
			if (cameraUri != null)
				getContentResolver().delete(cameraUri, null, null);
			return;
		}
		// The shot is always copied to a timestamped file in the app's image folder, so the
		// returned path is a plain file.
		File file = new File(FileUtil.getImageDir(), "camera_" + System.currentTimeMillis() + ".jpg");
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// With a Uri the full image is copied byte for byte; otherwise the thumbnail is
				// saved as a JPEG at quality 95.
				if (cameraUri != null) {
					InputStream in = getContentResolver().openInputStream(cameraUri);
					try {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1)
							out.write(buf, 0, n);
					} finally {
						in.close();
					}
				} else {
					((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 95, out);
				}
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// The shot joins the earlier picks and the picker returns at once, even if slots remain.
		selected.add(file.getAbsolutePath());
		finishWith(selected);
	}

	private void finishWith(ArrayList<String> paths) {
		Intent intent = new Intent();
		intent.putStringArrayListExtra(KEY_SELECTED_PHOTOS, paths);
		setResult(RESULT_OK, intent);
		finish();
	}

	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra cell holds the camera entry when it is shown.
			return photos.size() + (showCamera ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout cell = (FrameLayout) convertView;
			if (cell == null) {
				// Cells are square at a third of the grid's width, using the screen width before
				// the grid is measured.
				int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : getResources().getDisplayMetrics().widthPixels / 3;
				cell = new FrameLayout(PhotoPickerActivity.this);
				cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
				ImageView image = new ImageView(PhotoPickerActivity.this);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				TextView mark = new TextView(PhotoPickerActivity.this);
				mark.setGravity(Gravity.CENTER);
				mark.setTextColor(Color.WHITE);
				cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
			ImageView image = (ImageView) cell.getChildAt(0);
			TextView mark = (TextView) cell.getChildAt(1);
			if (showCamera && position == 0) {
				// A recycled cell may still have a Glide load pending, which is cleared so no
				// photo lands on the camera cell.
				Glide.clear(image);
				image.setImageDrawable(null);
				image.setBackgroundColor(Color.parseColor("#555555"));
				mark.setText("拍照");
				mark.setBackgroundColor(Color.TRANSPARENT);
			} else {
				String path = photos.get(position - (showCamera ? 1 : 0));
				image.setBackgroundColor(Color.parseColor("#DDDDDD"));
				Glide.with(PhotoPickerActivity.this).load(path).centerCrop().into(image);
				// The mark shows the 1-based pick order over a translucent tint, so the second
				// pick shows 2.
				int index = selected.indexOf(path);
				mark.setText(index >= 0 ? String.valueOf(index + 1) : "");
				mark.setBackgroundColor(index >= 0 ? Color.parseColor("#66037BFF") : Color.TRANSPARENT);
			}
			return cell;
		}
	}
}
