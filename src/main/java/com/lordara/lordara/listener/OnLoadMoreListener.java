/*
 * Callback interface with a single onLoadMore hook that takes no arguments.
 */
package com.lordara.lordara.listener;

public interface OnLoadMoreListener {
    void onLoadMore();
}
