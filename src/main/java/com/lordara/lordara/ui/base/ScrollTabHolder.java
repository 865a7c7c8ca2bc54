/*
 * Declares callbacks to adjust a scroll offset and to receive list scroll events tagged with a
 * page position.
 */
package com.lordara.lordara.ui.base;

import android.widget.AbsListView;

public interface ScrollTabHolder {

    void adjustScroll(int scrollHeight);

    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition);

}
