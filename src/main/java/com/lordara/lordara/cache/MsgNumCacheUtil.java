/*
 * Keeps per-user message counters (chats, new friends, system messages and their conversations) as
 * Integers in an ACache whose name ends with the logged-in user's ui. getInstance must be called
 * before any getter or setter, since it creates that cache, and detoryInstance resets it so the
 * next getInstance binds to whoever is logged in then. Each getter/setter pair maps to a fixed
 * base name that getInt and putInt turn into a stored key. A counter that was never written reads
 * as 0.
 */
package com.lordara.lordara.cache;

/**
 * 消息条数缓存类
 */
public class MsgNumCacheUtil {
    private static MsgNumCacheUtil instance;
    private static ACache cache;
    private static String key;

    private MsgNumCacheUtil() {

    }

    public static MsgNumCacheUtil getInstance() {
        // The null check on cache means that after detoryInstance the next call builds a new
        // instance and a new cache name from the current login user.
        if (instance == null || cache == null) {
            instance = new MsgNumCacheUtil();
            key = "MsgNumCache_" + SharePrefUtil.getInstance().getLoginUser().ui;
            cache = ACache.getACache(key);
        }
        return instance;
    }

    /**
     * Drops the per-user cache and clears every static field, so no counter can be read until
     * getInstance runs again.
     */
    public static void detoryInstance() {
        ACache.removeACache(key);
        key = null;
        instance = null;
        cache = null;
    }

    public int getChatCount() {
        return getInt("chatCount");
    }

    public void setChatCount(int count) {
        putInt("chatCount", count);
    }

    public int getNewFriendCount() {
        return getInt("newFriendCount");
    }

    public void setNewFriendCount(int count) {
        putInt("newFriendCount", count);
    }

    public int getNewFriendMyCount() {
        return getInt("newFriendMyCount");
    }

    public void setNewFriendMyCount(int count) {
        putInt("newFriendMyCount", count);
    }

    public int getNewSysMsgCount() {
        return getInt("newSysMsgCount");
    }

    public void setNewSysMsgCount(int count) {
        putInt("newSysMsgCount", count);
    }

    public void setNewSysMsgMyCount(int count) {
        putInt("newSysMsgMyCount", count);
    }

    public int getNewSysMsgMyCount() {
        return getInt("newSysMsgMyCount");
    }

    public void setNewSysMsgConversationCount(int count) {
        putInt("newSysMsgConversationCount", count);
    }

    public int getNewSysMsgConversationCount() {
        return getInt("newSysMsgConversationCount");
    }

    public void setLastSysMsgConversationCount(int count) {
        putInt("lastSysMsgConversationCount", count);
    }

    public int getLastSysMsgConversationCount() {
        return getInt("lastSysMsgConversationCount");
    }

    public void setLastSysMsgCount(int lastSysMsgCount) {
        putInt("lastSysMsgCount", lastSysMsgCount);
    }

    public int getLastSysMsgCount() {
        return getInt("lastSysMsgCount");
    }

    public int getInt(String key) {
        // The ui is read again on every call, so for ui 42 "chatCount" is stored as
        // "chatCount_42"; if the login user changes without detoryInstance, reads and writes go to
        // a different key inside the same cache.
        key = key + "_" + SharePrefUtil.getInstance().getLoginUser().ui;
        Object object = cache.getAsObject(key);
        // An absent value or a value of another type both yield 0, so callers cannot tell "never
        // set" from a stored zero.
        if (object != null && object instanceof Integer) {
            return (Integer) object;
        }
        return 0;
    }

    public void putInt(String key, int value) {
        key = key + "_" + SharePrefUtil.getInstance().getLoginUser().ui;
        cache.put(key, value);
    }

    /**
     * Empties the current user's cache, resetting every counter to the 0 default.
     */
    public void clear() {
        cache.clear();
    }
}
