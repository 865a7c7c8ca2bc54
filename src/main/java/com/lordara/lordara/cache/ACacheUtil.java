/*
 * Wraps one shared ACache store named "ACache" and keeps settings, a counter, the app version,
 * drafts and recent-choice histories in it. List data is turned into JSON by Gson, wrapped in a
 * map under one field name, and read back through JsonBeanUtil with that same field name, so
 * writer and reader must agree on it. History savers read the stored list, move the item to the
 * front, cap the length and write the whole list back.
 */
package com.lordara.lordara.cache;

import com.google.gson.Gson;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.model.ActiveDraft;
import com.lordara.lordara.model.ActiveSet;
import com.lordara.lordara.model.AppVersion;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.LabelInfo;
import com.lordara.lordara.model.PicLabel;
import com.lordara.lordara.utils.JsonBeanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用处：一些没有特殊属性的数据的缓存，用ACache
 */
public class ACacheUtil {

	private static ACacheUtil aCacheUtil = null;
	private static ACache aCache;

	private ACacheUtil() {

	}

	/**
	 * Builds the instance and reopens the store whenever either static is null, so the first call
	 * after detoryInstance opens the cache again.
	 */
	public static ACacheUtil getInstance() {
		if (aCacheUtil == null || aCache == null) {
			aCacheUtil = new ACacheUtil();
			aCache = ACache.getACache("ACache");
		}
		return aCacheUtil;
	}

	public static void detoryInstance() {
		ACache.removeACache();
		aCacheUtil = null;
		aCache = null;
	}

	public void setIncreaseId(int increaseId) {
		aCache.put("increaseId", increaseId);
	}

	/**
	 * Returns the stored counter plus one and stores that result back; with nothing stored it
	 * stores and returns 1. Example: stored 5 gives 6 and leaves 6 stored, so repeated calls hand
	 * out 6, 7, 8.
	 */
	public int getIncreaseId() {
		int id = 1;
		Object object = aCache.getAsObject("increaseId");
		if (object != null && object instanceof Integer) {
			id = (Integer) object;
			id++;
			aCache.put("increaseId", id);
		} else {
			aCache.put("increaseId", 1);
		}
		return id;
	}

	public void saveAppVersion(AppVersion appVersion) {
		aCache.put("appVersion", appVersion);
	}

	public AppVersion getAppVersion() {
		Object object = aCache.getAsObject("appVersion");
		if (object != null && object instanceof AppVersion) {
			AppVersion appVersion = (AppVersion) object;
			return appVersion;
		} else
			return null;
	}

	/**
	 * Moves each picture file (pu) and a local video (vtu not starting with http) into the draft
	 * directory, rewriting the paths so the saved draft points at the moved files. Example: pu
	 * "/x/tmp/a.jpg" keeps "/a.jpg", because the substring starts at the last slash, and becomes
	 * the draft directory plus "/a.jpg". A path without any slash makes the substring throw. The
	 * temp directory is deleted only after the moves and the cache write.
	 */
	public void saveFeedDraft(Feed feed) {
		if (feed.psa != null) {
			for (int i = 0; i < feed.psa.size(); i++) {
				PicLabel pl = feed.psa.get(i);
				String path_from = pl.pu;
				String file_name = path_from.substring(
						path_from.lastIndexOf("/"), path_from.length());
				String path_to = FileUtil.getDraftDir() + file_name;
				pl.pu = path_to;
				FileUtil.moveFile(path_from, path_to);
			}
		}
		if (feed.vtu != null && !feed.vtu.startsWith("http")) {
			String path_from = feed.vtu;
			String file_name = path_from.substring(
					path_from.lastIndexOf("/"), path_from.length());
			String path_to = FileUtil.getDraftDir() + file_name;
			feed.vtu = path_to;
			FileUtil.moveFile(path_from, path_to);
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("feed", feed);
		Gson gson = new Gson();
		String result = gson.toJson(data);

		// One draft per feed type: a later save with the same fty replaces the earlier one, and
		// getFeedDraft reads it back under the field feed.
		aCache.put("feed_draft_" + feed.fty, result);
		FileUtil.deleteDir(FileUtil.getTempDir());
	}

	public Feed getFeedDraft(int feedType) {
		JSONObject jo = aCache.getAsJSONObject("feed_draft_" + feedType);
		Feed feed = JsonBeanUtil.modelFrom(jo, Feed.class, "feed");
		return feed;
	}

	/**
	 * Never returns null; when listFrom gives null, an empty list is returned instead.
	 */
	public List<ActiveDraft> getActiveDraftList() {
		JSONObject jo = aCache.getAsJSONObject("feed_draft");
		List<ActiveDraft> list = JsonBeanUtil.listFrom(jo, ActiveDraft.class,
				"draft_array");
		if (list == null)
			list = new ArrayList<ActiveDraft>();
		return list;
	}

	/**
	 * Prepends the new draft so the newest comes first, then rewrites the whole list; unlike the
	 * histories, this list has no cap and no duplicate check.
	 */
	public void saveActiveDraft(ActiveDraft active) {
		List<ActiveDraft> list = getActiveDraftList();
		if (list == null)
			list = new ArrayList<ActiveDraft>();
		list.add(0, active);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("draft_array", list);
		Gson gson = new Gson();
		String result = gson.toJson(data);
		aCache.put("feed_draft", result);
	}
	
	public void saveActiveDraftList(List<ActiveDraft> data){
		Map<String, Object> mapdata = new HashMap<String, Object>();
		mapdata.put("draft_array", data);
		Gson gson = new Gson();
		String result = gson.toJson(mapdata);
		aCache.put("feed_draft", result);
	}

	public void delFeedDraft(int feedType) {
		aCache.remove("feed_draft_" + feedType);
	}

	/**
	 * Keeps at most 10 labels per lty, newest first; an equal label already present is moved to
	 * the front, not duplicated. Example: with 10 stored and a new label, the list grows to 11 and
	 * the last one is dropped.
	 */
	public void saveLabelHistory(LabelInfo labelInfo) {
		List<LabelInfo> list = getLabelHistorys(labelInfo.lty);
		if (list.contains(labelInfo)) {
			list.remove(labelInfo);
		}
		list.add(0, labelInfo);
		if (list.size() > 10) {
			list.remove(list.size() - 1);
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("lsa", list);
		Gson gson = new Gson();
		String result = gson.toJson(data);
		aCache.put("label_history_" + labelInfo.lty, result);
	}

	public List<LabelInfo> getLabelHistorys(int type) {
		JSONObject jo = aCache.getAsJSONObject("label_history_" + type);
		List<LabelInfo> list = JsonBeanUtil.listFrom(jo, LabelInfo.class,
				"lsa");
		if (list == null)
			list = new ArrayList<LabelInfo>();
		return list;
	}

	/**
	 * Same move-to-front history as labels, but a single list capped at 20 entries.
	 */
	public void saveActiveSetHistory(ActiveSet active) {
		List<ActiveSet> list = getActiveSetHistorys();
		if (list.contains(active)) {
			list.remove(active);
		}
		list.add(0, active);
		if (list.size() > 20) {
			list.remove(list.size() - 1);
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("sets", list);
		Gson gson = new Gson();
		String result = gson.toJson(data);
		aCache.put("active_set_history", result);
	}

	public List<ActiveSet> getActiveSetHistorys() {
		JSONObject jo = aCache.getAsJSONObject("active_set_history");
		List<ActiveSet> list = JsonBeanUtil.listFrom(jo, ActiveSet.class,
				"sets");
		if (list == null)
			list = new ArrayList<ActiveSet>();
		return list;
	}

	public void clearActiveSetHistorys() {
		aCache.put("active_set_history", "");
	}

	public int getInt(String key) {
		Object object = aCache.getAsObject(key);
		if (object != null && object instanceof Integer) {
			return (Integer) object;
		} else {
			return 0;
		}
	}

	public void putInt(String key, int val) {
		aCache.put(key, val);
	}

	public Boolean getBoolean(String key, boolean defValue) {
		Object object = aCache.getAsObject(key);
		if (object != null && object instanceof Boolean) {
			return ((Boolean) object);
		} else {
			return defValue;
		}
	}

	public Boolean getBoolean(String key) {
		Object object = aCache.getAsObject(key);
		if (object != null && object instanceof Boolean) {
			return ((Boolean) object);
		} else {
			return false;
		}
	}

	public void putBoolean(String key, boolean val) {
		aCache.put(key, val);
	}

	public void putString(String key, String val) {
		aCache.put(key, val);
	}

	public String getAsString(String key) {
		return aCache.getAsString(key);
	}

	/**
	 * Clearing wipes every key, so firstEnter is written back as false afterwards and later reads
	 * find a stored false.
	 */
	public void clear() {
		aCache.clear();
		putBoolean("firstEnter",false);
	}
}
