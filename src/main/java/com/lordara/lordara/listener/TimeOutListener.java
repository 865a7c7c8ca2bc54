/*
 * Callback interface with a single onTimeOut notification that takes no arguments.
 */
package com.lordara.lordara.listener;

public interface TimeOutListener {
    void onTimeOut();
}
