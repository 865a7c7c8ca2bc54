/*
 * Callback interface with a single onViewRemove notification that takes no arguments.
 */
package com.lordara.lordara.listener;

public interface ViewRemoveListener {
    void onViewRemove();
}
