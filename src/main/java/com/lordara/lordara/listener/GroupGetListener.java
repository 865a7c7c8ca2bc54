/*
 * Callback interface that delivers a single Group object through onGetGroup.
 */
package com.lordara.lordara.listener;

import com.lordara.lordara.model.Group;

public interface GroupGetListener {
    void onGetGroup(Group group);
}
