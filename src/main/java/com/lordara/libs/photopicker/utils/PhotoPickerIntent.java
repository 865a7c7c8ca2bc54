/*
 * Builds the intent that opens PhotoPickerActivity, writing the count and camera options under the
 * activity's own extra keys.
 */
package com.lordara.libs.photopicker.utils;

import android.content.Context;
import android.content.Intent;

import com.lordara.libs.photopicker.PhotoPickerActivity;

/**
 * 打开图片选择页；选中的路径以 ArrayList&lt;String&gt; 放在结果的 "SELECTED_PHOTOS" 中
 */
public class PhotoPickerIntent extends Intent {

	public PhotoPickerIntent(Context context) {
		super(context, PhotoPickerActivity.class);
	}

	/** 最多可有的张数（含已选的），默认 9 */
	public void setPhotoCount(int photoCount) {
		// The picker subtracts HAD_COUNT from this to get the slots left.
		putExtra(PhotoPickerActivity.EXTRA_MAX_COUNT, photoCount);
	}

	/** 是否在第一格提供拍照，默认是 */
	public void setShowCamera(boolean showCamera) {
		putExtra(PhotoPickerActivity.EXTRA_SHOW_CAMERA, showCamera);
	}

	/** 调用方已有的张数，本次最多再选 photoCount 减去它 */
	public void setHadPhotoCount(int hadPhotoCount) {
		putExtra(PhotoPickerActivity.EXTRA_HAD_COUNT, hadPhotoCount);
	}
}
