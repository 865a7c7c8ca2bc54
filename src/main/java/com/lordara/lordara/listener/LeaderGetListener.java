/*
 * Callback interface that delivers one LeaderInfoBean to its caller through onGetleaderInfo.
 */
package com.lordara.lordara.listener;

import com.lordara.lordara.bean.LeaderInfoBean;

public interface LeaderGetListener {

    void onGetleaderInfo(LeaderInfoBean leaderInfoBean);

}
