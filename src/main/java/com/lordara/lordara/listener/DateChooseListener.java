/*
 * Callback interface that reports a chosen time, as a long, via onDateChoose.
 */
package com.lordara.lordara.listener;

public interface DateChooseListener {
    public void onDateChoose(long time);
}
