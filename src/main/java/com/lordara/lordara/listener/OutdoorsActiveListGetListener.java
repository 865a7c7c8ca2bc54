/*
 * Callback interface that delivers a list of OutdoorsActiveInfo items via
 * onGetOutdoorsActiveInfos.
 */
package com.lordara.lordara.listener;

import com.lordara.lordara.bean.OutdoorsActiveInfo;

import java.util.List;

public interface OutdoorsActiveListGetListener {

    void onGetOutdoorsActiveInfos(List<OutdoorsActiveInfo> outdoorsActiveInfos);

}
