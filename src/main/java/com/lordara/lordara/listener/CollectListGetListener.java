/*
 * Callback interface that hands a caller a list of CollectInfo entries.
 */
package com.lordara.lordara.listener;

import com.lordara.lordara.bean.CollectInfo;

import java.util.List;

public interface CollectListGetListener {

    void onGetCollectInfos(List<CollectInfo> collectInfos);

}
