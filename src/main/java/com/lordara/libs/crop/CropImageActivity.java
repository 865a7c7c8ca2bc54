package com.lordara.libs.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.lordara.lordara.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 裁剪页：源图为 intent 的 data，输出到 MediaStore.EXTRA_OUTPUT；
 * 完成时 RESULT_OK 并把输出 Uri 放回同一 extra，取消或读不到源图时 RESULT_CANCELED。
 */
public class CropImageActivity extends Activity {
	private static final int MAX_SIDE = 2048;
	private CropImageView cropView;
	private Bitmap bitmap;
	private Uri output;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.libs_crop);
		Intent intent = getIntent();
		output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		bitmap = intent.getData() == null ? null : load(intent.getData());
		if (bitmap == null || output == null) {
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int x = intent.getIntExtra(Crop.EXTRA_ASPECT_X, 0), y = intent.getIntExtra(Crop.EXTRA_ASPECT_Y, 0);
		cropView = (CropImageView) findViewById(R.id.libs_crop_view);
		cropView.setImage(bitmap, x > 0 && y > 0 ? (float) x / y : 0);
		findViewById(R.id.libs_crop_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.libs_crop_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/** Decodes at most MAX_SIDE pixels a side, turned upright by the file's EXIF orientation. */
	private Bitmap load(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(uri, options);
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			Bitmap bmp = decode(uri, options);
			if (bmp == null || !"file".equals(uri.getScheme()))
				return bmp;
			int orientation = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
							: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			if (degrees == 0)
				return bmp;
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws Exception {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private void save() {
		Rect r = cropView.getCropRect();
		try {
			Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height()));
			OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
					: getContentResolver().openOutputStream(output);
			try {
				boolean png = output.getPath() != null && output.getPath().toLowerCase().endsWith(".png");
				cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
		finish();
	}
}
