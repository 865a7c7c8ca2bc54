/*
 * Callback interface that delivers a list of SeckillContentBean items via
 * onGetSeckillContentBeanList.
 */
package com.lordara.lordara.listener;

import com.lordara.lordara.bean.SeckillContentBean;

import java.util.List;

public interface SeckillGoodsInfoGetListener {
    void onGetSeckillContentBeanList(List<SeckillContentBean> seckillContentBeen);
}
