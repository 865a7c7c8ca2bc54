/*
 * Stores notices, conversations and chat messages in the XdDB database, tagging rows with a string
 * key built from a prefix and a TreeMap of ids, and looks rows up by that key. Conversation keys
 * hold ui, type and either gi or cti; chat keys hold ui and either gi or cti. Savers and readers
 * must fill the map with the same entries for rows to be found.
 */
package com.lordara.lordara.cache;

import com.lordara.libs.db.XdDB;
import com.lordara.lordara.model.Chat;
import com.lordara.lordara.model.Conversation;
import com.lordara.lordara.model.Notice;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 通知、会话与聊天记录的数据库缓存
 */
public class ChatCacheUtil {

	private static ChatCacheUtil mCacheHelper;

	XdDB db = XdDB.getInstance();

	public static final int CHAT_PAGE_SIZE = 20;

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public static ChatCacheUtil getInstance() {
		if (mCacheHelper == null)
			mCacheHelper = new ChatCacheUtil();
		return mCacheHelper;
	}

	/** 用户通知 */

	public List<Notice> getNoticeList(int user_id) {
		// Notices are keyed by the user id as a string and listed newest (highest id) first.
		List<Notice> list = db.queryList(Notice.class, "id", "desc", "key = ?",
				new Object[]{"" + user_id});
		return list;
	}

	/**
	 * With 20 or more notices stored, the last one in the newest-first list, the lowest id, is
	 * deleted before saving, so a full list of 20 stays at 20.
	 */
	public void saveNotice(Notice notice, int user_id) {
		notice.setKey("" + user_id);
		List<Notice> list = getNoticeList(user_id);
		if (list != null && list.size() >= CHAT_PAGE_SIZE) {
			Notice n = list.get(list.size() - 1);
			db.delete(n);
		}
		db.save(notice);
	}

	public void updateNotice(Notice notice) {
		db.update(notice);
	}

	public void delNotice(Notice n) {
		db.delete(n);
	}

	/** 用户会话 */

	public List<Conversation> getConvList(int user_id) {
		List<Conversation> list = db.queryList(Conversation.class, "gcct",
				"desc", "ui = ?", new Object[]{user_id});
		return list;
	}

	public Conversation getConv(Conversation conv) {
		// TreeMap sorts its keys, so the key text does not depend on insertion order: ui=1,
		// type=2, cti=3 gives conversation_cache{cti=3, type=2, ui=1}. gi replaces cti only when
		// gi is positive. The key is also written into conv, so it is stored with any later save.
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("ui", conv.ui);
		params.put("type", conv.type);
		if (conv.gi > 0) {
			params.put("gi", conv.gi);
		} else {
			params.put("cti", conv.cti);
		}
		conv.setKey(buildKey("conversation_cache", params));
		Conversation dbConv = db.queryFrist(Conversation.class, "key = ?",
				buildKey("conversation_cache", params));
		return dbConv;
	}

	/**
	 * A row with the same key is overwritten with conv's fields while keeping its id, and num adds
	 * up: stored 3 plus incoming 2 saves 5.
	 */
	public void saveConv(Conversation conv) {
		Conversation dbConv = getConv(conv);
		if (dbConv != null) {
			conv.id = dbConv.id;
			conv.num = dbConv.num + conv.num;
			db.update(conv);
		} else {
			db.save(conv);
		}
	}

	/**
	 * Looks the row up by key only when conv has no id; unlike saveConv, num is written as given,
	 * not added.
	 */
	public void updateConv(Conversation conv) {
		if (conv.id <= 0) {
			Conversation dbConv = getConv(conv);
			if (dbConv != null)
				conv.id = dbConv.id;
		}
		if (conv.id > 0) {
			db.update(conv);
		} else {
			db.save(conv);
		}
	}

	public void delConv(Conversation conv) {
		if (conv.id > 0) {
			db.delete(conv);
		} else {
			Conversation dbConv = getConv(conv);
			if (dbConv != null) {
				db.delete(dbConv);
			}
		}
	}

	/** 会话详情 */

	public List<Chat> getChatList(int offset, Map<String, Object> params) {
		// Fetches one page of 20 newest-first from offset, then reverses it so the page reads
		// oldest to newest; params must print the same key text that saveChat built.
		List<Chat> list = db.queryList(Chat.class, offset, CHAT_PAGE_SIZE,
				"id", "desc", "key = ?", new Object[]{buildKey("chat_cache", params)});
		if (list != null)
			Collections.reverse(list);
		return list;
	}

	public Chat getLastChat(int userId, int conversationTargetId, int groupId) {
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("ui", userId);
		if (groupId > 0) {
			params.put("gi", groupId);
		} else {
			params.put("cti", conversationTargetId);
		}
		Chat chat = db.queryFrist(Chat.class, "id", "desc", "key = ?",
				new Object[]{buildKey("chat_cache", params)});
		return chat;
	}

	public boolean saveChat(Chat chat, int userId, int conversationTargetId,
			long groupId) {
		boolean res = false;
		// A chat whose gci is already stored is skipped and false is returned. groupId is a long
		// here, but a Long prints the same digits as an Integer, so the key still matches
		// getLastChat's.
		Chat dbChat = db.queryFrist(Chat.class, "gci = ?", chat.gci);
		if (dbChat == null) {
			TreeMap<String, Object> params = new TreeMap<String, Object>();
			params.put("ui", userId);
			if (groupId > 0) {
				params.put("gi", groupId);
			} else {
				params.put("cti", conversationTargetId);
			}
			chat.setKey(buildKey("chat_cache", params));
			db.save(chat);
			res = true;
		}
		return res;
	}

	public void addChat(Chat chat, Map<String, Object> params) {
		chat.setKey(buildKey("chat_cache", params));
		db.save(chat);
	}

	public void updateChat(Chat chat) {
		db.update(chat);
	}

	public void delChat(Chat chat) {
		db.delete(chat);
	}

	private String buildKey(String url, Map<String, Object> params) {
		if (params != null)
			url = url + params.toString();
		return url;
	}

}
