/*
 * Turns JSON into beans. getJoFromAssets loads an asset into a JSONObject. modelFrom and the
 * object form of listFrom pick one key out of that object. The string form of listFrom does the
 * Gson parse for lists. Any failure along this path comes back as null rather than an exception.
 */
package com.lordara.lordara.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads beans out of JSON with Gson. Each method answers null when the JSON is missing or does
 * not fit the bean.
 */
public class JsonBeanUtil {

    public static JSONObject getJoFromAssets(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the asset, which stops the copy. The whole file is
            // held in memory before it is decoded as UTF-8.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static <T> T modelFrom(JSONObject jo, Class<T> clazz, String key) {
        // optJSONObject gives null when the key is absent or its value is not an object, so both
        // cases return null.
        JSONObject item = jo == null ? null : jo.optJSONObject(key);
        if (item == null) {
            return null;
        }
        try {
            return new Gson().fromJson(item.toString(), clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static <T> List<T> listFrom(JSONObject jo, Class<T> clazz, String key) {
        JSONArray array = jo == null ? null : jo.optJSONArray(key);
        return array == null ? null : listFrom(array.toString(), clazz);
    }

    /**
     * @param json a JSON array of beans
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> listFrom(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            // The parameterized List type makes Gson build elements of clazz instead of generic
            // maps.
            return (List<T>) new Gson().fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
        } catch (JsonParseException e) {
            return null;
        }
    }
}
