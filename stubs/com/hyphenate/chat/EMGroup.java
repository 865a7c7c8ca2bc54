// Stand-in for the EaseMob/Hyphenate IM SDK's EMGroup: a chat group, known by its id.
package com.hyphenate.chat;

public class EMGroup {
    private final String groupId;

    EMGroup(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
