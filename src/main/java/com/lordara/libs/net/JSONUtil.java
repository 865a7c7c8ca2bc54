/*
 * Reads typed values from org.json objects and arrays without throwing. A null container, a
 * missing key or a JSON null gives "", 0 or null, and getFloat narrows the result of getDouble.
 */
package com.lordara.libs.net;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 容错读取 JSON：对象为 null、键不存在或值为 null 时返回 ""、0 或 null，不抛异常。
 */
public class JSONUtil {

	public static String getString(JSONObject json, String key) {
		// isNull is checked first because optString would turn a JSON null into the text "null".
		return json == null || json.isNull(key) ? "" : json.optString(key, "");
	}

	public static int getInt(JSONObject json, String key) {
		return json == null ? 0 : json.optInt(key, 0);
	}

	public static Long getLong(JSONObject json, String key) {
		return json == null ? 0L : json.optLong(key, 0L);
	}

	public static float getFloat(JSONObject json, String key) {
		return (float) getDouble(json, key);
	}

	public static double getDouble(JSONObject json, String key) {
		if (json == null)
			return 0;
		double value = json.optDouble(key, 0);
		// A NaN result becomes 0, so callers get the same value as for a missing key.
		return Double.isNaN(value) ? 0 : value;
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	public static JSONArray getJSONArray(JSONObject json, String key) {
		return json == null ? null : json.optJSONArray(key);
	}

	public static String getStringAt(JSONArray array, int index) {
		return array == null || array.isNull(index) ? "" : array.optString(index, "");
	}
}
