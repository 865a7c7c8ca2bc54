/*
 * Callback interface that delivers a list of User objects through onGetUsers.
 */
package com.lordara.lordara.listener;

import com.lordara.lordara.model.User;

import java.util.List;

public interface UsersGetListener {
    void onGetUsers(List<User> users);
}
