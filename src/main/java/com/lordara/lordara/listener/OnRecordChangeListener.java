/*
 * Callback interface that reports a time plus a path, and separately an integer volume value.
 */
package com.lordara.lordara.listener;

public interface OnRecordChangeListener {
    void onTimeChanged(long time, String path);

    void onVolumnChanged(int value);
}
