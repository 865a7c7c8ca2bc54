package com.lordara.libs.net;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务器返回的 JSON 信封：s 状态（1 成功），m 提示语，code 错误码（有 code 即为出错），
 * 其余键为数据，用 listFrom/modelFrom/model/jSON 读取。
 */
public class Response {
	private static final Gson gson = new Gson();

	/** 原始返回文本 */
	public String result;
	/** 解析后的对象，不是 JSON 对象时为 null */
	public JSONObject jo;
	/** s 的值，缺省为 0 */
	public int success;
	public String msg;
	public String code;
	/** 是否来自缓存 */
	public boolean isCache;
	Map<String, Object> bundle;

	public Response(String result) {
		this.result = result;
		try {
			jo = new JSONObject(result);
		} catch (Exception e) {
			jo = null;
		}
		if (jo != null) {
			success = jo.optInt("s", 0);
			msg = jo.optString("m", "");
			code = jo.isNull("code") ? null : jo.optString("code");
		}
	}

	public int getSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	/** 错误码，正常返回时为 null */
	public String getCode() {
		return code;
	}

	public boolean isCache() {
		return isCache;
	}

	public void isCache(boolean isCache) {
		this.isCache = isCache;
	}

	/** 随响应携带的附加数据，如出错时的异常（键 "e"） */
	public void addBundle(String key, Object value) {
		if (bundle == null)
			bundle = new HashMap<String, Object>();
		bundle.put(key, value);
	}

	public String plain() {
		return result;
	}

	public JSONObject jSON() {
		return jo;
	}

	/** The object under key, or null. */
	public JSONObject jSONFrom(String key) {
		return jo == null ? null : jo.optJSONObject(key);
	}

	/** The array under key parsed into a list of cls, or null when it is missing or unreadable. */
	public <T> List<T> listFrom(Class<T> cls, String key) {
		return listFrom(cls, jo, key);
	}

	public <T> List<T> listFrom(Class<T> cls, JSONObject json, String key) {
		JSONArray array = json == null ? null : json.optJSONArray(key);
		if (array == null)
			return null;
		try {
			return gson.fromJson(array.toString(), TypeToken.getParameterized(List.class, cls).getType());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The value under key as cls (a bean, String, Integer…), or null when missing or unreadable. */
	public <T> T modelFrom(Class<T> cls, String key) {
		if (jo == null || jo.isNull(key))
			return null;
		Object value = jo.opt(key);
		if (cls == String.class)
			return cls.cast(String.valueOf(value));
		try {
			return gson.fromJson(String.valueOf(value), cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The whole object as cls, or null. */
	public <T> T model(Class<T> cls) {
		if (jo == null)
			return null;
		try {
			return gson.fromJson(result, cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
