/*
 * Holds the settings for one video edit: trim range, rotation, source and target size, bitrate and
 * source path, plus a random id, a cache path and a result size. getString packs the edit fields
 * into an underscore-separated string, and parseString reads that same layout back into the
 * fields, so the two must change together. Equality and hashing use only the id, so two objects
 * with identical edit settings but different ids are unequal.
 */
package com.lordara.lordara.videocompress;

import android.text.TextUtils;

import com.lordara.lordara.utils.AppUtils;

import java.util.Locale;
import java.util.UUID;

public class VideoEditedInfo {
    public long startTime;
    public long endTime;
    public String originalPath;
    public int rotationValue;
    public int originalWidth;
    public int originalHeight;
    public int bitrate;
    public int resultWidth;
    public int resultHeight;
    private long resultFileSize;

    private String id;
    private String cachePath;

    public long getResultFileSize() {
        return resultFileSize;
    }

    public void setResultFileSize(long resultFileSize) {
        this.resultFileSize = resultFileSize;
    }

    public VideoEditedInfo() {
        // Random UUID with its dashes removed, giving 32 hex characters; equals and hashCode rely
        // on this field.
        id = UUID.randomUUID().toString().replace("-", "");
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public void setResultHeight(int resultHeight) {
        this.resultHeight = resultHeight;
    }

    public void setResultWidth(int resultWidth) {
        this.resultWidth = resultWidth;
    }

    public void setRotationValue(int rotationValue) {
        this.rotationValue = rotationValue;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Fixed order after a leading "-1" part: start, end, rotation, original width and height,
     * bitrate, result width and height, then the path last. Example: 0, 5000, 90, 1920x1080,
     * 900000, 640x360 and "/a/b_c.mp4" give "-1_0_5000_90_1920_1080_900000_640_360_/a/b_c.mp4".
     * Locale.US keeps the digits ASCII so parseString can read them.
     */
    public String getString() {
        return String.format(Locale.US, "-1_%d_%d_%d_%d_%d_%d_%d_%d_%s", startTime, endTime, rotationValue, originalWidth, originalHeight, bitrate, resultWidth, resultHeight, originalPath);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a plain
        // VideoEditedInfo.
        if (o == null || getClass() != o.getClass()) return false;

        VideoEditedInfo that = (VideoEditedInfo) o;

        return TextUtils.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Requires a non-null id; after setId(null) this throws NullPointerException.
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "VideoEditedInfo{" +
                "bitrate=" + bitrate +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", rotationValue=" + rotationValue +
                ", originalWidth=" + originalWidth +
                ", originalHeight=" + originalHeight +
                ", resultWidth=" + resultWidth +
                ", resultHeight=" + resultHeight +
                ", originalPath='" + originalPath + '\'' +
                ", id='" + id + '\'' +
                ", cachePath='" + cachePath + '\'' +
                ", resultFileSize=" + resultFileSize +
                '}';
    }

    public boolean parseString(String string) {
        if (string.length() < 6) {
            return false;
        }
        boolean parsed;
        try {
            // Part 0 (the "-1" prefix) is skipped; parts 1 to 8 map to the numeric fields in
            // getString's order.
            String args[] = string.split("_");
            // Requires all eight numeric parts plus at least one path part.
            if (args.length >= 10) {
                startTime = Long.parseLong(args[1]);

                endTime = Long.parseLong(args[2]);

                rotationValue = Integer.parseInt(args[3]);

                originalWidth = Integer.parseInt(args[4]);

                originalHeight = Integer.parseInt(args[5]);

                bitrate = Integer.parseInt(args[6]);

                resultWidth = Integer.parseInt(args[7]);

                resultHeight = Integer.parseInt(args[8]);

                // Paths may contain underscores, so every part from index 9 on is rejoined with
                // "_". In the getString example, parts "/a/b" and "c.mp4" become "/a/b_c.mp4".
                // Appending continues from any originalPath already set on this object.
                for (int a = 9; a < args.length; a++) {
                    if (originalPath == null) {
                        originalPath = args[a];
                    } else {
                        originalPath += "_" + args[a];
                    }
                }
            }
            parsed = true;
        } catch (Exception e) {
            parsed = false;
            AppUtils.log("tmessages", e.getMessage());
        }
        return parsed;
    }

}
