/*
 * Callback interface that delivers a User object through onPostUser.
 */
package com.lordara.lordara.listener;

import com.lordara.lordara.model.User;

public interface UserLoginListener {
    void onPostUser(User user);
}
