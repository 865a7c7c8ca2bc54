/*
 * Loads the source picture, gives it to CropImageView with the requested frame ratio, and on the
 * done button cuts out the framed pixels and writes them to the output Uri. onCreate reads the
 * output first, then decodes the source through load and decode. If either is missing, it stops
 * through onCropError before any view is wired. The protected hooks supply the Uris, the ratio,
 * the answer extra, the final scaling and the error handling, so a subclass can change where these
 * come from without touching load or save.
 */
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
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.libs_crop);
		output = outputUri();
		// Any exception from opening or decoding the source ends the screen with RESULT_CANCELED
		// through onCropError with reading set to true.
		try {
			bitmap = load(sourceUri());
		} catch (Exception e) {
			onCropError(e, true);
			return;
		}
		// decode returns null for data that is not a picture, and a missing output leaves save
		// nowhere to write, so both close the screen as a read failure.
		if (bitmap == null || output == null) {
			onCropError(new IllegalArgumentException("无法读取图片 " + sourceUri()), true);
			return;
		}
		cropView = (CropImageView) findViewById(R.id.libs_crop_view);
		cropView.setImage(bitmap, aspect());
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
	private Bitmap load(Uri uri) throws Exception {
		if (uri == null)
			return null;
		// The first pass only fills outWidth and outHeight; the second decodes pixels with the
		// sample size found here.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(uri, options);
		options.inSampleSize = 1;
		// Doubles the sample size until the longer side fits: a 5000x3000 picture gives 5000 >
		// 2048, then 2500 > 2048, then 1250, so inSampleSize is 4 and about 1250x750 is decoded.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		Bitmap bmp = decode(uri, options);
		// EXIF is read by file path, so only file: Uris are turned upright; other schemes are
		// returned as decoded.
		if (bmp == null || !"file".equals(uri.getScheme()))
			return bmp;
		int orientation = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		// Only the three plain rotations are handled; any other orientation value leaves the
		// bitmap as it is.
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
						: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		if (degrees == 0)
			return bmp;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Rotating by 90 or 270 swaps width and height, and CropImageView then fits the new shape.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws Exception {
		// Each pass opens a fresh stream because the bounds-only pass has already consumed the
		// first one.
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
			// getCropRect is in bitmap pixels; width and height are held at 1 or more because
			// createBitmap rejects zero sizes.
			Bitmap cropped = scale(Bitmap.createBitmap(bitmap, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height())));
			// file: outputs are written directly by path; other schemes go through the content
			// resolver.
			OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
					: getContentResolver().openOutputStream(output);
			try {
				// The format follows the path's extension: .png in any letter case gives PNG, and
				// anything else gives JPEG at quality 90, a value PNG ignores.
				boolean png = output.getPath() != null && output.getPath().toLowerCase().endsWith(".png");
				cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			onCropError(e, false);
			return;
		}
		// The Uri is answered under outputExtra(), the key that Crop.getOutput reads unless a
		// subclass changes it.
		setResult(RESULT_OK, new Intent().putExtra(outputExtra(), output));
		finish();
	}

	// The hooks below read this screen's intent; UCropActivity reads UCrop's instead.

	protected Uri sourceUri() {
		return getIntent().getData();
	}

	protected Uri outputUri() {
		return getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	/** The extra the output Uri is answered in. */
	protected String outputExtra() {
		return MediaStore.EXTRA_OUTPUT;
	}

	/** Width over height of the frame, or 0 for a free frame. */
	protected float aspect() {
		// Both extras must be positive: withAspect(16, 9) gives about 1.78, while a missing or
		// zero value gives 0 and a free frame.
		int x = getIntent().getIntExtra(Crop.EXTRA_ASPECT_X, 0), y = getIntent().getIntExtra(Crop.EXTRA_ASPECT_Y, 0);
		return x > 0 && y > 0 ? (float) x / y : 0;
	}

	/** The framed part as it is written. */
	protected Bitmap scale(Bitmap cropped) {
		// Returns the crop unchanged; a subclass can override this to resize the crop before it is
		// compressed.
		return cropped;
	}

	/** A picture that can't be read closes the screen unanswered; one that can't be saved leaves it open. */
	protected void onCropError(Exception e, boolean reading) {
		e.printStackTrace();
		Toast.makeText(this, reading ? "无法读取图片" : "保存图片失败", Toast.LENGTH_SHORT).show();
		if (reading) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
