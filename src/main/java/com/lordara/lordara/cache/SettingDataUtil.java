/*
 * Loads fixed option lists (traffic, tags, strength, hotel, room and bed types, equipment groups,
 * refund and refusal reasons) once from the asset setting_data.json into an in-memory map, and
 * serves them by key. The first getInstance call does all parsing; later calls reuse the same map.
 * Most single-item getters treat an id as a 1-based position in its list. Equipment items are also
 * flattened into a map keyed by their id as text.
 */
package com.lordara.lordara.cache;

import android.app.Activity;

import com.lordara.lordara.model.EquipType;
import com.lordara.lordara.model.SettingData;
import com.lordara.lordara.utils.JsonBeanUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 配置数据相关
 */
public class SettingDataUtil {
    /**
     * One instance for the whole process; it keeps the Activity from the first call, and later
     * calls ignore their argument.
     */
    private static SettingDataUtil activeHelper;
    private Activity mActivity;
    /**
     * Values are List<SettingData>, List<EquipType> or Map<String, SettingData>, stored under the
     * names used in getInstance, and read back by those exact strings.
     */
    private Map<String, Object> cacheMap;

    private SettingDataUtil() {

    }

    public static SettingDataUtil getInstance(Activity activity) {
        if (activeHelper == null) {
            activeHelper = new SettingDataUtil();
            activeHelper.mActivity = activity;
            activeHelper.cacheMap = new HashMap<>();
            // The asset is read and parsed only on this first call, so edits to the file are not
            // seen until the process restarts.
            JSONObject jo = JsonBeanUtil.getJoFromAssets(activity, "setting_data.json");
            List<SettingData> trafficList = JsonBeanUtil.listFrom(jo, SettingData.class, "traffic_array");
            List<SettingData> tagList = JsonBeanUtil.listFrom(jo, SettingData.class, "tag_array");
            List<SettingData> strengthList = JsonBeanUtil.listFrom(jo, SettingData.class, "strength_array");
            List<SettingData> hotelTypeList = JsonBeanUtil.listFrom(jo, SettingData.class, "hotel_type_array");
            List<SettingData> roomTypeList = JsonBeanUtil.listFrom(jo, SettingData.class, "hotel_room_array");
            List<SettingData> bedTypeList = JsonBeanUtil.listFrom(jo, SettingData.class, "hotel_bed_array");
            List<EquipType> equipTypeList = JsonBeanUtil.listFrom(jo, EquipType.class, "equip_type_array");
            List<SettingData> refundReasonList = JsonBeanUtil.listFrom(jo, SettingData.class, "refund_reason_array");
            List<SettingData> approveRefuseReasonList = JsonBeanUtil.listFrom(jo, SettingData.class, "order_approve_refuse_reason_array");

            activeHelper.cacheMap.put("trafficList", trafficList);
            activeHelper.cacheMap.put("tagList", tagList);
            activeHelper.cacheMap.put("strengthList", strengthList);
            activeHelper.cacheMap.put("hotelTypeList", hotelTypeList);
            activeHelper.cacheMap.put("roomTypeList", roomTypeList);
            activeHelper.cacheMap.put("bedTypeList", bedTypeList);
            activeHelper.cacheMap.put("equipTypeList", equipTypeList);
            activeHelper.cacheMap.put("refundReasonList", refundReasonList);
            activeHelper.cacheMap.put("approveRefuseReasonList", approveRefuseReasonList);

            // Flattens every EquipType's array into one lookup; equip.id + "" turns id 7 into the
            // key "7", and a duplicate id keeps the item seen last.
            Map<String, SettingData> equipMap = new HashMap<>();
            for (int i = 0; i < equipTypeList.size(); i++) {
                EquipType equipType = equipTypeList.get(i);
                for (int j = 0; j < equipType.array.size(); j++) {
                    SettingData equip = equipType.array.get(j);
                    equipMap.put(equip.id + "", equip);
                }
            }
            activeHelper.cacheMap.put("equipMap", equipMap);
        }
        return activeHelper;
    }

    /**
     * Returns null when the key is missing or holds a non-List; the cast does not check element
     * types, so equipment groups are read through getEquipTypeList instead.
     */
    public List<SettingData> getList(String key) {
        Object o = cacheMap.get(key);
        if (o instanceof List) {
            return (List<SettingData>) o;
        }
        return null;
    }

    public List<SettingData> getTrafficList() {
        return getList("trafficList");
    }

    public List<SettingData> getTagList() {
        return getList("tagList");
    }

    public List<SettingData> getStrengthList() {
        return getList("strengthList");
    }

    public List<SettingData> getHotelTypeList() {
        return getList("hotelTypeList");
    }

    public List<SettingData> getRoomTypeList() {
        return getList("roomTypeList");
    }

    public List<SettingData> getBedTypeList() {
        return getList("bedTypeList");
    }

    public List<SettingData> getRefundReasonList() {
        return getList("refundReasonList");
    }

    public List<SettingData> getApproveRefuseReasonList() {
        return getList("approveRefuseReasonList");
    }

    /**
     * Same lookup as getList, typed for the equipment-group list.
     */
    public List<EquipType> getEquipTypeList() {
        Object o = cacheMap.get("equipTypeList");
        if (o instanceof List) {
            return (List<EquipType>) o;
        }
        return null;
    }

    /**
     * The id is a 1-based position: id 1 returns element 0 and id 3 returns index 2; id 0 or below
     * returns null, and an id above the list size throws IndexOutOfBoundsException. The other
     * single-item getters follow the same rule.
     */
    public SettingData getTraffic(int id) {
        return id > 0 ? getList("trafficList").get(id - 1) : null;
    }

    public SettingData getTag(int id) {
        return id > 0 ? getList("tagList").get(id - 1) : null;
    }

    public SettingData getStrength(int id) {
        return id > 0 ? getList("strengthList").get(id - 1) : null;
    }

    public SettingData getHotelType(int id) {
        return id > 0 ? getList("hotelTypeList").get(id - 1) : null;
    }

    public SettingData getRoomType(int id) {
        return id > 0 ? getList("roomTypeList").get(id - 1) : null;
    }

    public SettingData getBedType(int id) {
        return id > 0 ? getList("bedTypeList").get(id - 1) : null;
    }

    public SettingData getRefundReason(int id) {
        return id > 0 ? getList("refundReasonList").get(id - 1) : null;
    }

    public SettingData getApproveRefuseReason(int id) {
        return id > 0 ? getList("approveRefuseReasonList").get(id - 1) : null;
    }

    /**
     * Returns null only when "equipMap" is absent or not a Map.
     */
    public Map<String, SettingData> getEquipMap() {
        Object o = cacheMap.get("equipMap");
        if (o instanceof Map) {
            return (Map<String, SettingData>) o;
        }
        return null;
    }
}
