/*
 * Callback interface that reports the boolean outcome of a delete through onDeleteResult.
 */
package com.lordara.lordara.listener;

public interface DeleteListener {
    void onDeleteResult(boolean result);
}
