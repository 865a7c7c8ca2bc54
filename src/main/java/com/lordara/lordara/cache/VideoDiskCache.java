/*
 * Caches recorded videos and their thumbnails in a Glide DiskLruCache in the video directory (one
 * file per entry, 50 MB in total), keyed by the MD5 of a path. saveVideoFile moves a temporary
 * recording into an entry; getCacheThumbPath returns a cached thumbnail or creates and caches one.
 * Both work out the entry's final path before commit() by cutting the in-progress file name at its
 * last dot. Any exception is printed and the method returns its fallback path.
 */
package com.lordara.lordara.cache;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.lordara.libs.util.FileUtil;
import com.lordara.libs.util.MD5;
import com.lordara.lordara.utils.BitmapUtil;

import java.io.File;

/**
 * 视频DiskLruCache
 */
public class VideoDiskCache {
    private static VideoDiskCache instance;
    private DiskLruCache mDiskLruCache;

    private VideoDiskCache() {
        initDiskLruCache();
    }

    public static VideoDiskCache getInstance() {
        if (instance == null) {
            instance = new VideoDiskCache();
        }
        return instance;
    }

    public void initDiskLruCache() {
        try {
            // If opening fails, mDiskLruCache stays null; later calls then fail inside their try
            // blocks and return their fallbacks.
            mDiskLruCache = DiskLruCache.open(FileUtil.getVideoDir(), 1, 1, 50 * 1024 * 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将录制好的视频存储到DiskLruCache中
     */
    public String saveVideoFile(String temFilePath, String srcFilePath) {
        // Stays the source path when no editor is available (the entry is already being edited) or
        // when any step throws.
        String videoCachePath = srcFilePath;
        try {
            String key = MD5.encryptMD5(srcFilePath);
            DiskLruCache.Editor editor = mDiskLruCache.edit(key);
            if (editor != null) {
                File resultFile = editor.getFile(0);
                videoCachePath = resultFile.getAbsolutePath();
                // getFile(0) is the entry's in-progress file; removing the text after its last dot
                // gives the name the file takes once commit() succeeds.
                videoCachePath = videoCachePath.substring(0, videoCachePath.lastIndexOf("."));
                File srcFile = new File(temFilePath);
                // The recording is moved into the entry, not copied, so the temporary file no
                // longer exists at temFilePath afterwards.
                srcFile.renameTo(resultFile);
                editor.commit();
            }
            mDiskLruCache.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoCachePath;
    }

    public String getCacheThumbPath(String videoPath) {
        String videoCachePath = null;
        try {
            // Appending ".jpg" before hashing keeps a thumbnail's key distinct from the key of the
            // video saved from the same path.
            String key = MD5.encryptMD5(videoPath + ".jpg");
            DiskLruCache.Value snapShot = mDiskLruCache.get(key);
            if (snapShot != null) {
                videoCachePath = snapShot.getFile(0).getAbsolutePath();
            } else {
                // MINI_KIND is tried first and FULL_SCREEN_KIND only if it yields no bitmap; if
                // both fail, nothing is cached and null is returned.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                if (bitmap == null) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                }
                if (bitmap != null) {
                    DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                    if (editor != null) {
                        File resultFile = editor.getFile(0);
                        videoCachePath = resultFile.getAbsolutePath();
                        videoCachePath = videoCachePath.substring(0, videoCachePath.lastIndexOf("."));
                        // The bitmap is written to the in-progress file so commit() can publish it
                        // under the path returned to the caller.
                        BitmapUtil.saveBitmap2file(bitmap, resultFile.getAbsolutePath());
                        editor.commit();
                    }
                    mDiskLruCache.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoCachePath;
    }

}
