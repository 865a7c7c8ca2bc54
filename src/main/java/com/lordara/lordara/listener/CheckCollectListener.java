/*
 * Callback interface that delivers a CollectStateInfo result through onCheckCollect.
 */
package com.lordara.lordara.listener;

import com.lordara.lordara.bean.CollectStateInfo;

public interface CheckCollectListener {
    void onCheckCollect(CollectStateInfo collectStateInfo);
}
