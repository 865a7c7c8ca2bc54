/*
 * Callback interface that delivers a page of LiveInfo items along with the page, the maximum page
 * and a cache flag.
 */
package com.lordara.lordara.listener;

import com.lordara.lordara.bean.LiveInfo;

import java.util.List;

public interface LiveInfoListGetListener {

    void onGettravelList(int page, int maxPage, boolean cache, List<LiveInfo> liveInfos);
}
