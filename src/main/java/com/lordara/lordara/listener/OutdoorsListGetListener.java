/*
 * Callback interface that delivers a list of OutdoorsInfo items via onGetOutdoorsInfos.
 */
package com.lordara.lordara.listener;

import com.lordara.lordara.bean.OutdoorsInfo;

import java.util.List;

public interface OutdoorsListGetListener {

    void onGetOutdoorsInfos(List<OutdoorsInfo> outdoorsInfos);

}
