/*
 * Scales, decodes, converts and saves bitmaps. Large files are read in two passes, first only
 * their size and then a power-of-two subsample, before fit shrinks them to the requested box.
 * Every resize goes through ResizeBitmap, which hands back the same instance when no scaling is
 * needed, so callers cannot assume they hold a new bitmap. The save methods name temp files by the
 * current time in milliseconds and write through saveBitmap2file, which creates missing folders
 * and reports failure as false or null.
 */
package com.lordara.lordara.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.app.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scaling, decoding and saving of bitmaps. Saved copies are JPEGs in the temp folder.
 */
public class BitmapUtil {

    public static Bitmap ResizeBitmap(Bitmap bitmap, int width, int height) {
        // A null bitmap, a zero or negative size, or a bitmap already at that size comes back
        // unchanged; otherwise a new filtered copy is made and the source is left as it is.
        if (bitmap == null || width <= 0 || height <= 0
                || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Shrinks the bitmap, keeping its shape, until it fits inside maxWidth x maxHeight.
     */
    private static Bitmap fit(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        // Example: 4000x3000 into 1080x1920 gives min(0.27, 0.64) = 0.27, so 1080x810; the outer
        // min with 1 keeps small images from being enlarged.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(),
                (float) maxHeight / bitmap.getHeight()));
        if (scale >= 1f) {
            return bitmap;
        }
        return ResizeBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)));
    }

    public static Bitmap ResizeBitmapAsWidth(Bitmap bitmap, int width) {
        if (bitmap == null) {
            return null;
        }
        // Multiplies before dividing so integer division keeps the ratio: 300x200 at width 150
        // gives 200*150/300 = 100; the floor of 1 stops a zero height.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return ResizeBitmap(bitmap, width, height);
    }

    public static Bitmap ResizeBitmapAsScreen(Bitmap bitmap) {
        return fit(bitmap, AppUtils.getScreenWidth(), AppUtils.getScreenHeight());
    }

    public static Bitmap ResizeBitmapAsScreenFromPath(String path) {
        return ResizeBitmapFromPath(path, AppUtils.getScreenWidth(), AppUtils.getScreenHeight());
    }

    /**
     * Decodes the file at no more than about twice the box, then fits it into the box; null when
     * the file is no image.
     */
    public static Bitmap ResizeBitmapFromPath(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Fills only outWidth and outHeight without allocating pixels; an unreadable or non-image
        // file leaves them at zero or below.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while both halved sides still cover the box: 4000x3000 into 1000x700
        // goes 2, then 4, then stops since 500 < 1000, decoding 1000x750, which fit brings to
        // 933x700.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // If the full decode fails, fit passes the null through.
        return fit(BitmapFactory.decodeFile(path, options), maxWidth, maxHeight);
    }

    /**
     * Decodes a picture for upload, its longer side at most Constants.PIC_MAX_WIDTH.
     *
     * @throws IOException when the file cannot be read as an image
     */
    public static Bitmap revitionImageSize(String path) throws IOException {
        // A square box caps the longer side whichever way the picture is turned.
        Bitmap bitmap = ResizeBitmapFromPath(path, Constants.PIC_MAX_WIDTH, Constants.PIC_MAX_WIDTH);
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, so the floor of 1 makes a 1x1 bitmap
        // instead of failing.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * PNG bytes of the bitmap; with needRecycle the bitmap is recycled afterwards.
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compression has to finish before the recycle below, since a recycled bitmap can no
        // longer be drawn or compressed.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Saves the bitmap under a new name in the temp folder; null if it cannot be written.
     */
    public static File saveBitmap(Bitmap bitmap) {
        // Two saves within the same millisecond get the same name, and the second overwrites the
        // first.
        File file = new File(FileUtil.getTempDir(), System.currentTimeMillis() + ".jpg");
        return saveBitmap2file(bitmap, file.getAbsolutePath()) ? file : null;
    }

    public static File saveBitmap2file(Context context, Bitmap bitmap, String fileName) {
        File file = new File(FileUtil.getTempDir(), fileName);
        return saveBitmap2file(bitmap, file.getAbsolutePath()) ? file : null;
    }

    public static boolean saveBitmap2file(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                // Creates the missing folders so the stream can be opened; the result of mkdirs is
                // not checked, and a failure surfaces as an IOException here.
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            // Returns whatever compress reports, so a false here means the file may exist but hold
            // no usable image.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
