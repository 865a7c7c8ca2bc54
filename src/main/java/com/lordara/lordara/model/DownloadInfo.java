package com.lordara.lordara.model;

import android.os.Parcelable;

/**
 * Download state shared by downloadable items. status: 0 not downloaded, 3 downloading, 5 failed,
 * 6 done. Subclasses parcel these fields first and name the final and partial files.
 */
public abstract class DownloadInfo implements Parcelable {

    public int downloadType;
    public int status;
    public int progress;
    public String downloadPerSize;
    public String fileName;

    /**
     * Percent done, 0 to 100.
     */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Name of the finished file.
     */
    public abstract String getFileName();

    /**
     * Name of the file while it is being downloaded.
     */
    public abstract String getTempFileName();
}
