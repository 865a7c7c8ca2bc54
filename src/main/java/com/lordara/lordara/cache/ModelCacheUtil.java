/*
 * Caches app model objects per logged-in user in two layers: an in-memory map that is checked
 * first, and an ACache store, named from the login user's ui, that holds each object as Gson JSON.
 * Every getter builds a prefixed string key and looks in the map. On a miss, or when the map holds
 * a value of another type, it parses the JSON from ACache, and that parsed result is not put back
 * into the map. Savers write to both layers and removers drop the key from both. Callers reach
 * everything through getInstance, and detoryInstance drops the store and the singleton so the next
 * getInstance builds a fresh one for the user then logged in.
 */
package com.lordara.lordara.cache;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.lordara.lordara.bean.CollectInfo;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.bean.LeaderInfoBean;
import com.lordara.lordara.bean.OutdoorsActiveInfo;
import com.lordara.lordara.bean.OutdoorsInfo;
import com.lordara.lordara.bean.UserAlbum;
import com.lordara.lordara.model.Album;
import com.lordara.lordara.model.Group;
import com.lordara.lordara.model.User;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.utils.JsonBeanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelCacheUtil {

	/**
	 * The shared instance; getInstance recreates it whenever it or aCache is null.
	 */
	private static ModelCacheUtil aCacheUtil;
	/**
	 * In-memory layer, keyed by the same strings as aCache. It starts empty for each new instance
	 * and only the save methods fill it, never a getter's disk read.
	 */
	private Map<String, Object> cacheMap;
	/**
	 * Name of the ACache store, "ModelCache_" plus the login user's ui, kept so detoryInstance can
	 * remove that same store.
	 */
	private static String key;
	/**
	 * Disk-backed store used by all instance methods; it is static and is replaced together with
	 * the singleton.
	 */
	private static ACache aCache;

	private ModelCacheUtil() {
	}

	public synchronized static ModelCacheUtil getInstance() {
		// Both fields are checked, so an instance left with a null aCache is also rebuilt, which
		// discards its in-memory map.
		if (aCacheUtil == null || aCache == null) {
			aCacheUtil = new ModelCacheUtil();
			// Reads ui from the login user, so one must be available here. For example, ui 42
			// gives the store name ModelCache_42, which keeps each user's entries apart.
			key = "ModelCache_" + SharePrefUtil.getInstance().getLoginUser().ui;
			aCache = ACache.getACache(key);
			aCacheUtil.cacheMap = new HashMap<String, Object>();
		}
		return aCacheUtil;
	}

	/**
	 * 退出时清除aCache
	 */
	public synchronized static void detoryInstance() {
		// key must still hold the store name when removeACache runs, which is why it is cleared
		// only afterwards.
		ACache.removeACache(key);
		key = null;
		aCacheUtil = null;
		aCache = null;
	}

	/**
	 * Returns the map's Group instance itself, not a copy, so edits the caller makes show in later
	 * reads from memory without a save. A disk hit gives a new object on each call.
	 */
	public Group getGroup(String gi) {
		String key = "group_" + gi;
		Object o = cacheMap.get(key);
		// A miss, or a non-Group value under this key, falls back to the JSON in aCache. An empty
		// or absent string yields null.
		if (o == null || !(o instanceof Group)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				o = new Gson().fromJson(json, Group.class);
			} else {
				o = null;
			}
		} else {
			o = (Group) o;
		}
		return (Group) o;
	}

	public void saveGroup(Group group) {
		// The key comes from group.gi, so getGroup finds the entry only when given that same gi.
		String key = "group_" + group.gi;
		// Memory keeps the caller's object itself, while aCache gets a JSON snapshot taken at this
		// moment.
		cacheMap.put(key, group);
		aCache.put(key, new Gson().toJson(group), 86400);
	}

	public void removeGroup(Group group) {
		String key = "group_" + group.gi;
		cacheMap.remove(key);
		aCache.remove(key);
	}

	/**
	 * Unlike getGroup, a memory hit returns a clone, so the caller can change the result without
	 * altering the cached entry. A disk hit is a freshly parsed User.
	 */
	public synchronized User getUser(String ui) {
		String key = "user_" + ui;
		User user = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof User)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				user = new Gson().fromJson(json, User.class);
			}
		} else {
			user = ((User) o).clone();
		}
		return user;
	}

	public synchronized void removeUser(User user) {
		String key = "user_" + user.ui;
		cacheMap.remove(key);
		aCache.remove(key);
	}

	public synchronized void saveUser(User user) {
		String key = "user_" + user.ui;
		// Stores a clone, so later edits to the caller's user do not change the memory entry; the
		// JSON is taken from the original at the same moment.
		cacheMap.put(key, user.clone());
		aCache.put(key, new Gson().toJson(user), 86400);
	}

	/**
	 * 获取指定user的相册
	 */
	public UserAlbum getUserAlbum(String ui) {
		// Keyed by the ui argument rather than by a field of the album, so saveUserAlbum and
		// removeUserAlbum must be given the same ui.
		String key = "useralbum_" + ui;
		UserAlbum userAlbum = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof UserAlbum)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				userAlbum = new Gson().fromJson(json, UserAlbum.class);
			}
		} else {
			userAlbum = ((UserAlbum) o).clone();
		}
		return userAlbum;
	}

	public void removeUserAlbum(String ui) {
		String key = "useralbum_" + ui;
		cacheMap.remove(key);
		aCache.remove(key);
	}

	public void saveUserAlbum(String ui, UserAlbum userAlbum) {
		String key = "useralbum_" + ui;
		// As with users, a clone goes into memory and reads clone again, so the cached album is
		// never shared with a caller.
		cacheMap.put(key, userAlbum.clone());
		aCache.put(key, new Gson().toJson(userAlbum), 86400);
	}

	/**
	 * leader的查询状态
	 */
	public synchronized LeaderCheckBean getLeaderCheckBean(String ui) {
		// The key is built from the argument, while saveUser(LeaderCheckBean) and
		// removeLeaderCheckBean build it from getLeader_id(). A hit therefore needs the argument
		// to equal that id.
		String key = "leadercheck_" + ui;
		LeaderCheckBean leaderCheck = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof LeaderCheckBean)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				leaderCheck = new Gson().fromJson(json, LeaderCheckBean.class);
			}
		} else {
			leaderCheck = ((LeaderCheckBean) o).clone();
		}
		return leaderCheck;
	}

	public synchronized void removeLeaderCheckBean(LeaderCheckBean leaderCheckBean) {
		String key = "leadercheck_" + leaderCheckBean.getLeader_id();
		cacheMap.remove(key);
		aCache.remove(key);
	}

	/**
	 * Overload of saveUser chosen by argument type; it writes under the leadercheck_ prefix, not
	 * user_.
	 */
	public synchronized void saveUser(LeaderCheckBean leaderCheckBean) {
		String key = "leadercheck_" + leaderCheckBean.getLeader_id();
		cacheMap.put(key, leaderCheckBean.clone());
		aCache.put(key, new Gson().toJson(leaderCheckBean), 86400);
	}

	/**
	 * 领队信息
	 */
	public synchronized LeaderInfoBean getLeader(String ui) {
		// Same clone-on-read pattern as getUser. saveLeaderInfo keys entries by getId(), so pass
		// that id here.
		String key = "leader_" + ui;
		LeaderInfoBean leaderInfo = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof LeaderInfoBean)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				leaderInfo = new Gson().fromJson(json, LeaderInfoBean.class);
			}
		} else {
			leaderInfo = ((LeaderInfoBean) o).clone();
		}
		return leaderInfo;
	}

	public synchronized void removeLeaderInfo(LeaderInfoBean leaderInfo) {
		String key = "leader_" + leaderInfo.getId();
		cacheMap.remove(key);
		aCache.remove(key);
	}

	public synchronized void saveLeaderInfo(LeaderInfoBean leaderInfoBean) {
		String key = "leader_" + leaderInfoBean.getId();
		cacheMap.put(key, leaderInfoBean.clone());
		aCache.put(key, new Gson().toJson(leaderInfoBean), 86400);
	}

	/**
	 * 户外信息
	 */
	public synchronized OutdoorsInfo getOutdoorsInfo(String ui) {
		// Keyed as saveOutdoorsInfo keys it, by getId(), and a memory hit is returned as a clone.
		String key = "outdoorsinfo_" + ui;
		OutdoorsInfo outdoorsInfo = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof OutdoorsInfo)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				outdoorsInfo = new Gson().fromJson(json, OutdoorsInfo.class);
			}
		} else {
			outdoorsInfo = ((OutdoorsInfo) o).clone();
		}
		return outdoorsInfo;
	}

	public synchronized void removeOutdoorsInfo(OutdoorsInfo outdoorsInfo) {
		String key = "outdoorsinfo_" + outdoorsInfo.getId();
		cacheMap.remove(key);
		aCache.remove(key);
	}

	public synchronized void saveOutdoorsInfo(OutdoorsInfo outdoorsInfo) {
		String key = "outdoorsinfo_" + outdoorsInfo.getId();
		cacheMap.put(key, outdoorsInfo.clone());
		aCache.put(key, new Gson().toJson(outdoorsInfo), 86400);
	}

	/**
	 * 活动信息
	 */
	public synchronized OutdoorsActiveInfo getOutdoorsActiveInfo(String ui) {
		// The outdoorsactiveinfo_ prefix keeps these entries apart from outdoorsinfo_ ones even
		// when the ids are equal.
		String key = "outdoorsactiveinfo_" + ui;
		OutdoorsActiveInfo outdoorsActiveInfo = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof OutdoorsActiveInfo)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				outdoorsActiveInfo = new Gson().fromJson(json, OutdoorsActiveInfo.class);
			}
		} else {
			outdoorsActiveInfo = ((OutdoorsActiveInfo) o).clone();
		}
		return outdoorsActiveInfo;
	}

	public synchronized void removeOutdoorsActiveInfo(OutdoorsActiveInfo outdoorsActiveInfo) {
		String key = "outdoorsactiveinfo_" + outdoorsActiveInfo.getId();
		cacheMap.remove(key);
		aCache.remove(key);
	}

	public synchronized void saveOutdoorsActiveInfo(OutdoorsActiveInfo outdoorsActiveInfo) {
		String key = "outdoorsactiveinfo_" + outdoorsActiveInfo.getId();
		cacheMap.put(key, outdoorsActiveInfo.clone());
		aCache.put(key, new Gson().toJson(outdoorsActiveInfo), 86400);
	}

	/**
	 * 游记
	 */
	public synchronized Youji getYouji(String ui) {
		// saveYouji and removeYouji key by youji.id, so this argument must be that id for a hit.
		String key = "youji_" + ui;
		Youji youji = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof Youji)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				youji = new Gson().fromJson(json, Youji.class);
			}
		} else {
			youji = ((Youji) o).clone();
		}
		return youji;
	}

	public synchronized void removeYouji(Youji youji) {
		String key = "youji_" + youji.id;
		cacheMap.remove(key);
		aCache.remove(key);
	}

	public synchronized void saveYouji(Youji youji) {
		String key = "youji_" + youji.id;
		cacheMap.put(key, youji.clone());
		aCache.put(key, new Gson().toJson(youji), 86400);
	}

	/**
	 * 获取所有FriendIds
	 */
	public List<Integer> getFriendIds() {
		// A memory hit returns the stored list itself, so edits to it change the memory entry but
		// reach aCache only through saveFriendIds.
		String key = "friendIds";
		List<Integer> ids = null;
		Object o = cacheMap.get(key);
		// Any List in the map counts as a hit; its element type is not checked.
		if (o == null || !(o instanceof List<?>)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				ids = JsonBeanUtil.listFrom(json, Integer.class);
			}
		} else {
			ids = (List<Integer>) o;
		}
		return ids;
	}

	public void saveFriendIds(List<Integer> ids) {
		String key = "friendIds";
		cacheMap.put(key, ids);
		// Uses the two-argument put, unlike the other saves here, which pass 86400 as a third
		// argument.
		aCache.put(key, new Gson().toJson(ids));
	}

	/**
	 * 获取所有 加入的户外团的Ids
	 */
	public List<Integer> getGroupIds() {
		// Same two-layer lookup as getFriendIds, under its own key.
		String key = "groupIds";
		List<Integer> ids = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof List<?>)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				ids = JsonBeanUtil.listFrom(json, Integer.class);
			}
		} else {
			ids = (List<Integer>) o;
		}
		return ids;
	}

	public void saveGroupIds(List<Integer> ids) {
		String key = "groupIds";
		cacheMap.put(key, ids);
		aCache.put(key, new Gson().toJson(ids), 86400);
	}

	/**
	 * Synchronized like the single-item add and remove helpers below, which read this list and
	 * then write it back.
	 */
	public synchronized List<CollectInfo> getCollectListType1() {
		String key = "collectlist_type1";
		List<CollectInfo> list = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof List)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				list = JsonBeanUtil.listFrom(json, CollectInfo.class);
			}
		} else {
			// A memory hit returns the stored list itself; the add and remove helpers rely on this
			// and change it in place before re-saving.
			list = (ArrayList<CollectInfo>) o;
		}
		return list;
	}
	
	/**
	 * Clears all eight collect-list keys from both layers. Afterwards each getCollectListTypeN
	 * returns null until a whole list is saved again.
	 */
	public void clearCollectListType() {
		String key1 = "collectlist_type1";
		String key2 = "collectlist_type2";
		String key3 = "collectlist_type3";
		String key4 = "collectlist_type4";
		String key5 = "collectlist_type5";
		String key6 = "collectlist_type6";
		String key7 = "collectlist_type7";
		String key8 = "collectlist_type8";
		
		cacheMap.remove(key1);
		aCache.remove(key1);
		
		cacheMap.remove(key2);
		aCache.remove(key2);
		
		cacheMap.remove(key3);
		aCache.remove(key3);
		
		cacheMap.remove(key4);
		aCache.remove(key4);
		
		cacheMap.remove(key5);
		aCache.remove(key5);
		
		cacheMap.remove(key6);
		aCache.remove(key6);
		
		cacheMap.remove(key7);
		aCache.remove(key7);
		
		cacheMap.remove(key8);
		aCache.remove(key8);
	}

	/**
	 * Types 2 to 8 read their own keys exactly as type 1 does.
	 */
	public synchronized List<CollectInfo> getCollectListType2() {
		String key = "collectlist_type2";
		List<CollectInfo> list = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof List)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				list = JsonBeanUtil.listFrom(json, CollectInfo.class);
			}
		} else {
			list = (List<CollectInfo>) o;
		}
		return list;
	}

	public synchronized List<CollectInfo> getCollectListType3() {
		String key = "collectlist_type3";
		List<CollectInfo> list = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof List)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				list = JsonBeanUtil.listFrom(json, CollectInfo.class);
			}
		} else {
			list = (List<CollectInfo>) o;
		}
		return list;
	}

	public synchronized List<CollectInfo> getCollectListType4() {
		String key = "collectlist_type4";
		List<CollectInfo> list = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof List)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				list = JsonBeanUtil.listFrom(json, CollectInfo.class);
			}
		} else {
			list = (List<CollectInfo>) o;
		}
		return list;
	}

	public synchronized List<CollectInfo> getCollectListType5() {
		String key = "collectlist_type5";
		List<CollectInfo> list = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof List)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				list = JsonBeanUtil.listFrom(json, CollectInfo.class);
			}
		} else {
			list = (List<CollectInfo>) o;
		}
		return list;
	}

	public synchronized List<CollectInfo> getCollectListType6() {
		String key = "collectlist_type6";
		List<CollectInfo> list = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof List)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				list = JsonBeanUtil.listFrom(json, CollectInfo.class);
			}
		} else {
			list = (List<CollectInfo>) o;
		}
		return list;
	}

	public synchronized List<CollectInfo> getCollectListType7() {
		String key = "collectlist_type7";
		List<CollectInfo> list = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof List)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				list = JsonBeanUtil.listFrom(json, CollectInfo.class);
			}
		} else {
			list = (List<CollectInfo>) o;
		}
		return list;
	}

	public synchronized List<CollectInfo> getCollectListType8() {
		String key = "collectlist_type8";
		List<CollectInfo> list = null;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof List)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				list = JsonBeanUtil.listFrom(json, CollectInfo.class);
			}
		} else {
			list = (List<CollectInfo>) o;
		}
		return list;
	}

	/**
	 * Replaces the whole list in both layers. The passed list becomes the memory entry, so later
	 * changes by the caller show in memory.
	 */
	public synchronized void saveCollectListType1(List<CollectInfo> list) {
		String key = "collectlist_type1";
		cacheMap.put(key, list);
		aCache.put(key, new Gson().toJson(list), 86400);
	}

	/**
	 * Adds only when a list already exists: on null nothing is saved, so the first list must come
	 * from the List overload. New items go to the front, so [A, B] plus C gives [C, A, B], while
	 * adding A again changes nothing and writes nothing. Duplicate detection uses contains, which
	 * relies on CollectInfo's equals.
	 */
	public synchronized void saveCollectListType1(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType1();
		if (list != null) {
			if (!list.contains(collectInfo)) {
				list.add(0, collectInfo);
				saveCollectListType1(list);
			}
		}
	}

	/**
	 * Removes the first element equal to the argument and re-saves both layers; with no list or no
	 * match nothing is written.
	 */
	public synchronized void removeCollectInfo1(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType1();
		if (list != null) {
			if (list.contains(collectInfo)) {
				list.remove(collectInfo);
				saveCollectListType1(list);
			}
		}
	}

	public synchronized void saveCollectListType2(List<CollectInfo> list) {
		String key = "collectlist_type2";
		cacheMap.put(key, list);
		aCache.put(key, new Gson().toJson(list), 86400);
	}

	/**
	 * Same add-to-front logic as type 1, against the type 2 list.
	 */
	public synchronized void saveCollectListType2(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType2();
		if (list != null) {
			if (!list.contains(collectInfo)) {
				list.add(0, collectInfo);
				saveCollectListType2(list);
			}
		}
	}

	/**
	 * Same removal logic as type 1, against the type 2 list.
	 */
	public synchronized void removeCollectInfo2(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType2();
		if (list != null) {
			if (list.contains(collectInfo)) {
				list.remove(collectInfo);
				saveCollectListType2(list);
			}
		}
	}

	public synchronized void saveCollectListType3(List<CollectInfo> list) {
		String key = "collectlist_type3";
		cacheMap.put(key, list);
		aCache.put(key, new Gson().toJson(list), 86400);
	}

	/**
	 * From here through type 8, each type repeats the add and remove pair with its own key.
	 */
	public synchronized void saveCollectListType3(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType3();
		if (list != null) {
			if (!list.contains(collectInfo)) {
				list.add(0, collectInfo);
				saveCollectListType3(list);
			}
		}
	}

	public synchronized void removeCollectInfo3(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType3();
		if (list != null) {
			if (list.contains(collectInfo)) {
				list.remove(collectInfo);
				saveCollectListType3(list);
			}
		}
	}

	public synchronized void saveCollectListType4(List<CollectInfo> list) {
		String key = "collectlist_type4";
		cacheMap.put(key, list);
		aCache.put(key, new Gson().toJson(list), 86400);
	}

	public synchronized void saveCollectListType4(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType4();
		if (list != null) {
			if (!list.contains(collectInfo)) {
				list.add(0, collectInfo);
				saveCollectListType4(list);
			}
		}
	}

	public synchronized void removeCollectInfo4(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType4();
		if (list != null) {
			if (list.contains(collectInfo)) {
				list.remove(collectInfo);
				saveCollectListType4(list);
			}
		}
	}

	public synchronized void saveCollectListType5(List<CollectInfo> list) {
		String key = "collectlist_type5";
		cacheMap.put(key, list);
		aCache.put(key, new Gson().toJson(list), 86400);
	}

	/**
	 * If the list was read from disk, this call saves it into memory as well, so later reads skip
	 * parsing.
	 */
	public synchronized void saveCollectListType5(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType5();
		if (list != null) {
			if (!list.contains(collectInfo)) {
				list.add(0, collectInfo);
				saveCollectListType5(list);
			}
		}
	}

	public synchronized void removeCollectInfo5(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType5();
		if (list != null) {
			if (list.contains(collectInfo)) {
				list.remove(collectInfo);
				saveCollectListType5(list);
			}
		}
	}

	public synchronized void saveCollectListType6(List<CollectInfo> list) {
		String key = "collectlist_type6";
		cacheMap.put(key, list);
		aCache.put(key, new Gson().toJson(list), 86400);
	}

	public synchronized void saveCollectListType6(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType6();
		if (list != null) {
			if (!list.contains(collectInfo)) {
				list.add(0, collectInfo);
				saveCollectListType6(list);
			}
		}
	}

	public synchronized void removeCollectInfo6(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType6();
		if (list != null) {
			if (list.contains(collectInfo)) {
				list.remove(collectInfo);
				saveCollectListType6(list);
			}
		}
	}

	public synchronized void saveCollectListType7(List<CollectInfo> list) {
		String key = "collectlist_type7";
		cacheMap.put(key, list);
		aCache.put(key, new Gson().toJson(list), 86400);
	}

	/**
	 * As with the other types, a null list means the item is dropped rather than starting a new
	 * list.
	 */
	public synchronized void saveCollectListType7(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType7();
		if (list != null) {
			if (!list.contains(collectInfo)) {
				list.add(0, collectInfo);
				saveCollectListType7(list);
			}
		}
	}

	public synchronized void removeCollectInfo7(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType7();
		if (list != null) {
			if (list.contains(collectInfo)) {
				list.remove(collectInfo);
				saveCollectListType7(list);
			}
		}
	}

	public synchronized void saveCollectListType8(List<CollectInfo> list) {
		String key = "collectlist_type8";
		cacheMap.put(key, list);
		aCache.put(key, new Gson().toJson(list), 86400);
	}

	public synchronized void saveCollectListType8(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType8();
		if (list != null) {
			if (!list.contains(collectInfo)) {
				list.add(0, collectInfo);
				saveCollectListType8(list);
			}
		}
	}

	/**
	 * Nothing is written when the item is absent, so repeated removals are harmless.
	 */
	public synchronized void removeCollectInfo8(CollectInfo collectInfo) {
		List<CollectInfo> list = getCollectListType8();
		if (list != null) {
			if (list.contains(collectInfo)) {
				list.remove(collectInfo);
				saveCollectListType8(list);
			}
		}
	}

	/**
	 * Like getGroup, a memory hit returns the stored Album itself, not a clone.
	 */
	public Album getAlbum(String id) {
		String key = "album_" + id;
		Object o = cacheMap.get(key);
		if (o == null || !(o instanceof Album)) {
			String json = aCache.getAsString(key);
			if (!TextUtils.isEmpty(json)) {
				o = new Gson().fromJson(json, Album.class);
			} else {
				o = null;
			}
		} else {
			o = (Album) o;
		}
		return (Album) o;
	}

	public void saveAlbum(Album album) {
		String key = "album_" + album.id;
		// Memory keeps the caller's album object, so its later edits show in getAlbum until the
		// entry is removed or replaced.
		cacheMap.put(key, album);
		aCache.put(key, new Gson().toJson(album), 86400);
	}

	/**
	 * Entries are keyed by album.id, which must equal the id passed to getAlbum.
	 */
	public void removeAlbum(Album album) {
		String key = "album_" + album.id;
		cacheMap.remove(key);
		aCache.remove(key);
	}

}
