/*
 * Callback interface that delivers a list of LeaderCheckBean items through onGetleaderCheckInfos.
 */
package com.lordara.lordara.listener;

import com.lordara.lordara.bean.LeaderCheckBean;

import java.util.List;

public interface LeaderCheckInfosGetListener {

    void onGetleaderCheckInfos(List<LeaderCheckBean> LeaderCheckBeans);
}
