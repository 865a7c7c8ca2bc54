package com.lordara.lordara.models.imageUpLoad;

import android.graphics.Bitmap;

import com.lordara.lordara.utils.BitmapUtil;

import java.io.ByteArrayOutputStream;

/**
 * Prepares photos for upload.
 */
public class PhotoUploadModel {

    /**
     * The photo as JPEG bytes, its longer side at most maxSide px, at the best quality that keeps
     * it within maxKB kilobytes (down to quality 10); null when the file is no image.
     */
    public static byte[] byteCompressImage(String path, int maxSide, long maxKB) {
        Bitmap bitmap = BitmapUtil.ResizeBitmapFromPath(path, maxSide, maxSide);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxKB * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        bitmap.recycle();
        return out.toByteArray();
    }
}
