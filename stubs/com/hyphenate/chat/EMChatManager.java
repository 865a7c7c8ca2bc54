// Stand-in for the EaseMob/Hyphenate IM SDK's EMChatManager: keeps each user's conversations in
// memory. sendMessage stores the message in the conversation of its receiver and then, on the
// main thread, marks it SUCCESS, calls its status callback and tells the message listeners
// (onMessageChanged); a message addressed to the logged-in user is also delivered to the
// listeners as a received message. saveMessage only stores.
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
    private final EMClient client;
    /** user name -> (conversation id -> conversation) */
    private final Map<String, Map<String, EMConversation>> byUser = new HashMap<String, Map<String, EMConversation>>();
    private final List<EMMessageListener> listeners = new ArrayList<EMMessageListener>();
    private Handler mainHandler;

    EMChatManager(EMClient client) {
        this.client = client;
    }

    private synchronized Map<String, EMConversation> conversations() {
        String user = client.getCurrentUser();
        Map<String, EMConversation> map = byUser.get(user);
        if (map == null) {
            map = new LinkedHashMap<String, EMConversation>();
            byUser.put(user, map);
        }
        return map;
    }

    private synchronized void store(EMMessage message) {
        String id = message.getUserName();
        Map<String, EMConversation> map = conversations();
        EMConversation conversation = map.get(id);
        if (conversation == null) {
            conversation = new EMConversation(id, message.getChatType() == EMMessage.ChatType.GroupChat
                    ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat);
            map.put(id, conversation);
        }
        conversation.add(message);
    }

    public void sendMessage(final EMMessage message) {
        if (message.from == null) message.from = client.getCurrentUser();
        message.status = EMMessage.Status.INPROGRESS;
        store(message);
        synchronized (this) {
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(message);
            }
        });
    }

    private void deliver(EMMessage message) {
        boolean sent = client.getCurrentUser() != null && message.getTo() != null;
        message.status = sent ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
        if (sent && message.getBody() instanceof EMImageMessageBody) ((EMImageMessageBody) message.getBody()).sent();
        EMCallBack callback = message.statusCallback;
        if (callback != null) {
            if (sent) callback.onSuccess();
            else callback.onError(201, "not logged in or no receiver");
        }
        for (EMMessageListener listener : listeners()) listener.onMessageChanged(message, message.status);
        if (sent && message.getTo().equals(client.getCurrentUser())) {
            EMMessage received = message.receivedCopy();
            List<EMMessage> list = Collections.singletonList(received);
            if (received.getType() == EMMessage.Type.CMD) {
                for (EMMessageListener listener : listeners()) listener.onCmdMessageReceived(list);
            } else {
                store(received);
                for (EMMessageListener listener : listeners()) listener.onMessageReceived(list);
            }
        }
    }

    private List<EMMessageListener> listeners() {
        synchronized (listeners) {
            return new ArrayList<EMMessageListener>(listeners);
        }
    }

    /** Stores a message as it is, e.g. a received one built by the app (it counts as unread). */
    public void saveMessage(EMMessage message) {
        store(message);
    }

    /** The conversation with this user or group, or null when there is none. */
    public synchronized EMConversation getConversation(String id) {
        return conversations().get(id);
    }

    public synchronized boolean deleteConversation(String id, boolean deleteMessages) {
        return conversations().remove(id) != null;
    }

    /** Everything is already in memory. */
    public void loadAllConversations() {
    }

    public synchronized List<EMConversation> getConversationsByType(EMConversation.EMConversationType type) {
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (EMConversation conversation : conversations().values()) {
            if (conversation.getType() == type) list.add(conversation);
        }
        return list;
    }

    public void addMessageListener(EMMessageListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) listeners.add(listener);
        }
    }
}
