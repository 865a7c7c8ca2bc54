// Stand-in for the EaseMob/Hyphenate IM SDK's EMGroupManager: the logged-in user's chat groups
// and the group change listeners. Groups live on the app's own server; the in-memory stand-in
// is told of none, so getAllGroups is empty and no group event ever arrives.
package com.hyphenate.chat;

import com.hyphenate.EMGroupChangeListener;

import java.util.ArrayList;
import java.util.List;

public class EMGroupManager {
    private final List<EMGroupChangeListener> listeners = new ArrayList<EMGroupChangeListener>();

    EMGroupManager() {
    }

    /** Everything is already in memory. */
    public void loadAllGroups() {
    }

    public List<EMGroup> getAllGroups() {
        return new ArrayList<EMGroup>();
    }

    public synchronized void addGroupChangeListener(EMGroupChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }
}
