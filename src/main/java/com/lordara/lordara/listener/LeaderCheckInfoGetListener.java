/*
 * Callback interface that delivers one LeaderCheckBean through onGetleaderCheckInfo.
 */
package com.lordara.lordara.listener;

import com.lordara.lordara.bean.LeaderCheckBean;

public interface LeaderCheckInfoGetListener {

    void onGetleaderCheckInfo(LeaderCheckBean LeaderCheckBean);

}
