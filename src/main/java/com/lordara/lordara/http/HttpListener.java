/*
 * Callbacks HttpHelper drives per request: getUrl and getParams build it, then doInBackground and
 * doInUI receive the response.
 */
package com.lordara.lordara.http;

import com.lordara.libs.net.Response;

import java.util.TreeMap;

/**
 * @function 网络请求监听器
 */
public interface HttpListener {
    TreeMap<String, Object> getParams(Request request);

    String getUrl(Request request);

    void doInBackground(Request request, Response response);

    // 可能会用到request
    public void doInUI(Request request, Response response);

}
