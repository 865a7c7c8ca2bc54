/*
 * Builds one Intent step by step. The source Uri goes in as data, the destination under
 * MediaStore.EXTRA_OUTPUT, and optionally the ratio extras that CropImageActivity.aspect reads.
 * start then aims the Intent at CropImageActivity and launches it for a result.
 */
package com.lordara.libs.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 图片裁剪：Crop.of(源, 输出).asSquare()/withAspect(x, y).start(activity)，
 * 结果以 REQUEST_CROP (6709) 返回，Crop.getOutput(data) 为输出图片的 Uri。
 */
public class Crop {
	public static final int REQUEST_CROP = 6709;
	/**
	 * Package-private so CropImageActivity reads the same keys that withAspect writes.
	 */
	static final String EXTRA_ASPECT_X = "aspect_x";
	static final String EXTRA_ASPECT_Y = "aspect_y";

	private final Intent cropIntent = new Intent();

	private Crop(Uri source, Uri destination) {
		cropIntent.setData(source);
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
	}

	public static Crop of(Uri source, Uri destination) {
		return new Crop(source, destination);
	}

	/** 固定宽高比 x:y，不设时可自由裁剪 */
	public Crop withAspect(int x, int y) {
		cropIntent.putExtra(EXTRA_ASPECT_X, x);
		cropIntent.putExtra(EXTRA_ASPECT_Y, y);
		return this;
	}

	public Crop asSquare() {
		return withAspect(1, 1);
	}

	public void start(Activity activity) {
		cropIntent.setClass(activity, CropImageActivity.class);
		activity.startActivityForResult(cropIntent, REQUEST_CROP);
	}

	/**
	 * Reads the same extra that CropImageActivity answers with on RESULT_OK.
	 */
	public static Uri getOutput(Intent result) {
		return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}
}
