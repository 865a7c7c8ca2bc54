/*
 * Stores the logged-in user's travel-note drafts and a new-draft counter in an ACache named after
 * that user's ui. getInstance must run first to create the cache. All drafts sit in one JSON
 * object {"youji_draft_array": [...]} under "youji_draft_<ui>"; every save or remove reads the
 * whole list, changes it and writes it back. getYoujiDraftList rebuilds beans by hand, picking the
 * Travel subclass of each element by which field it has.
 */
package com.lordara.lordara.cache;

import com.google.gson.Gson;
import com.lordara.lordara.bean.ImageTravel;
import com.lordara.lordara.bean.TextTravel;
import com.lordara.lordara.bean.Travel;
import com.lordara.lordara.bean.VideoTravel;
import com.lordara.lordara.bean.YoujiPushBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游记缓存类
 */
public class YoujiCache {
    private static YoujiCache instance;
    private static ACache cache;
    private static String key;

    private YoujiCache() {

    }

    public static YoujiCache getInstance() {
        // As in the other per-user caches, a missing cache triggers a rebuild bound to the current
        // login user.
        if (instance == null || cache == null) {
            instance = new YoujiCache();
            key = "YoujiCache_" + SharePrefUtil.getInstance().getLoginUser().ui;
            cache = ACache.getACache(key);
        }
        return instance;
    }

    /**
     * Resets the statics so the next getInstance creates a fresh per-user cache.
     */
    public static void detoryInstance() {
        ACache.removeACache(key);
        key = null;
        instance = null;
        cache = null;
    }

    /**
     * 游记草稿箱
     */
    public void saveYoujiDrafts(List<YoujiPushBean> youjiPushBeans) {
        // Passing null stores an empty array, which clears every draft.
        if (youjiPushBeans == null) {
            youjiPushBeans = new ArrayList<>();
        }

        Map<String, Object> data = new HashMap<>();
        data.put("youji_draft_array", youjiPushBeans);
        Gson gson = new Gson();
        String result = gson.toJson(data);
        cache.put("youji_draft_" + SharePrefUtil.getInstance().getLoginUser().ui, result);
    }

    public void saveYoujiDraft(YoujiPushBean youjiPushBean) {
        List<YoujiPushBean> youjiPushBeans = getYoujiDraftList();
        // Read-modify-write of the whole list; the new draft goes to index 0, so the list runs
        // newest first.
        youjiPushBeans.add(0, youjiPushBean);

        Map<String, Object> data = new HashMap<>();
        data.put("youji_draft_array", youjiPushBeans);
        Gson gson = new Gson();
        String result = gson.toJson(data);
        cache.put("youji_draft_" + SharePrefUtil.getInstance().getLoginUser().ui, result);
    }

    public void removeYoujiDraft(YoujiPushBean youjiPushBean) {
        List<YoujiPushBean> youjiPushBeans = getYoujiDraftList();
        // Matching relies on YoujiPushBean.equals against freshly parsed objects, so a draft is
        // removed only when equals compares content; either way the list is rewritten.
        if (youjiPushBeans.contains(youjiPushBean)) {
            youjiPushBeans.remove(youjiPushBean);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("youji_draft_array", youjiPushBeans);
        Gson gson = new Gson();
        String result = gson.toJson(data);
        cache.put("youji_draft_" + SharePrefUtil.getInstance().getLoginUser().ui, result);
    }

    /**
     * time and travelList are required. A missing one throws JSONException, which ends
     * parsing and returns only the drafts read before it. The title, cover and category fields
     * are optional and stay null when absent.
     */
    public List<YoujiPushBean> getYoujiDraftList() {
        // When nothing is stored yet, jo is null and an empty list is returned.
        org.json.JSONObject jo = cache.getAsJSONObject("youji_draft_" + SharePrefUtil.getInstance().getLoginUser().ui);
        List<YoujiPushBean> youjiPushBeans = new ArrayList<>();

        JSONArray jsonArray = null;
        try {
            jsonArray = jo == null ? null : jo.getJSONArray("youji_draft_array");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String title = null;
                    if (jsonObject.has("title")) {
                        title = jsonObject.getString("title");
                    }
                    String coverImagePath = null;
                    if (jsonObject.has("coverImagePath")) {
                        coverImagePath = jsonObject.getString("coverImagePath");
                    }
                    String coverImageUrl = null;
                    if (jsonObject.has("coverImageUrl")) {
                        coverImageUrl = jsonObject.getString("coverImageUrl");
                    }
                    long time = jsonObject.getLong("time");
                    String categoryId = null;
                    if (jsonObject.has("categoryId")) {
                        categoryId = jsonObject.getString("categoryId");
                    }
                    String categoryName = null;
                    if (jsonObject.has("categoryName")) {
                        categoryName = jsonObject.getString("categoryName");
                    }

                    YoujiPushBean youjiPushBean = new YoujiPushBean();
                    youjiPushBean.setTime(time);
                    youjiPushBean.setTitle(title);
                    youjiPushBean.setCoverImagePath(coverImagePath);
                    youjiPushBean.setCoverImageUrl(coverImageUrl);
                    youjiPushBean.setCategoryId(categoryId);
                    youjiPushBean.setCategoryName(categoryName);
                    List<Travel> travelList = new ArrayList<>();
                    youjiPushBean.setTravelList(travelList);
                    // A draft whose travelList is missing throws here, ending the parse before the
                    // draft is added.
                    JSONArray jsonArray1 = jsonObject.getJSONArray("travelList");
                    for (int j = 0; j < jsonArray1.length(); j++) {
                        JSONObject jsonObject1 = jsonArray1.getJSONObject(j);
                        // Check order decides the type: an element with imagePath becomes
                        // VideoTravel even if it also has path, path alone gives ImageTravel, text
                        // gives TextTravel, and an element with none of these is dropped.
                        if (jsonObject1.has("imagePath")) {
                            travelList.add(new Gson().fromJson(jsonObject1.toString(), VideoTravel.class));
                        } else if (jsonObject1.has("path")) {
                            travelList.add(new Gson().fromJson(jsonObject1.toString(), ImageTravel.class));
                        } else if (jsonObject1.has("text")) {
                            travelList.add(new Gson().fromJson(jsonObject1.toString(), TextTravel.class));
                        }
                    }

                    // Each draft is appended only after all its travel items parsed, so a failure
                    // partway drops that whole draft.
                    youjiPushBeans.add(youjiPushBean);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return youjiPushBeans;
    }

    /**
     * Stored as an Integer under "youji_draft_array_new_<ui>".
     */
    public void setNewYoujiDraft(int num) {
        putInt("youji_draft_array_new", num);
    }

    public int getNewYoujiDraft() {
        return getInt("youji_draft_array_new");
    }

    /**
     * Same lookup as MsgNumCacheUtil.getInt: the key gets "_<ui>" added, and an absent or
     * non-Integer value reads as 0.
     */
    public int getInt(String key) {
        key = key + "_" + SharePrefUtil.getInstance().getLoginUser().ui;
        Object object = cache.getAsObject(key);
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
     * Empties the whole per-user cache, removing both the drafts and the new-draft counter.
     */
    public void clear() {
        cache.clear();
    }
}
