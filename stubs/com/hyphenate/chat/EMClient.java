// Stand-in for the EaseMob/Hyphenate IM SDK's EMClient: the chat client entry point, working in
// memory. login records the current user and calls back onSuccess (and onConnected on the
// connection listeners); logout clears it; chatManager() and groupManager() work on that user's
// in-memory data. Nothing is sent over a network and nothing outlives the process.
package com.hyphenate.chat;

import android.content.Context;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;

import java.util.ArrayList;
import java.util.List;

public class EMClient {
    private static final EMClient INSTANCE = new EMClient();

    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMGroupManager groupManager = new EMGroupManager();
    private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
    private EMOptions options = new EMOptions();
    private volatile String currentUser;

    private EMClient() {
    }

    public static EMClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, EMOptions options) {
        if (options != null) this.options = options;
    }

    /** Nothing is logged by the stand-in either way. */
    public void setDebugMode(boolean debugMode) {
    }

    public EMOptions getOptions() {
        return options;
    }

    /** Logs the user in; an empty user name is refused through onError. */
    public void login(String userName, String password, EMCallBack callback) {
        if (TextUtils.isEmpty(userName)) {
            if (callback != null) callback.onError(101, "invalid user name");
            return;
        }
        currentUser = userName;
        if (callback != null) callback.onSuccess();
        List<EMConnectionListener> listeners;
        synchronized (connectionListeners) {
            listeners = new ArrayList<EMConnectionListener>(connectionListeners);
        }
        for (EMConnectionListener listener : listeners) listener.onConnected();
    }

    /** Logs the current user out; the user's conversations stay in memory for the next login. */
    public int logout(boolean unbindToken) {
        currentUser = null;
        return 0;
    }

    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    /** The logged-in user's name, or null. */
    public String getCurrentUser() {
        return currentUser;
    }

    /** The nick is shown by no one in memory; it only succeeds while someone is logged in. */
    public boolean updateCurrentUserNick(String nick) {
        return currentUser != null;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        synchronized (connectionListeners) {
            if (listener != null && !connectionListeners.contains(listener)) connectionListeners.add(listener);
        }
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }
}
