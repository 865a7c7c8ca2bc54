/*
 * Callback interface that delivers one User object through onGetUser.
 */
package com.lordara.lordara.listener;

import com.lordara.lordara.model.User;

public interface UserGetListener {
    void onGetUser(User user);
}
