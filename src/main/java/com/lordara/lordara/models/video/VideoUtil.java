package com.lordara.lordara.models.video;

import android.content.Context;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.util.Locale;

/**
 * Checks and labels for videos about to be uploaded.
 */
public class VideoUtil {

    /**
     * Whether this device can re-encode videos before upload: it needs an H.264 encoder.
     */
    public static boolean checkVideoConvert(Context context) {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
            return new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A size in bytes as "B", "KB", "MB" or "GB" with one decimal, e.g. 1536 gives "1.5KB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}
