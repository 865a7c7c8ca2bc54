/*
 * Callback interface that delivers a list of Youji objects through onGetYoujiList.
 */
package com.lordara.lordara.listener;

import com.lordara.lordara.model.Youji;

import java.util.List;

public interface YoujiListGetListener {
    void onGetYoujiList(List<Youji> youjis);
}
