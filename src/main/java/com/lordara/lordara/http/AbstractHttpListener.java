/*
 * Base HttpListener with defaults: an empty parameter map, no background work, and a URL made by
 * appending the request id to SERVER. Subclasses must still supply doInUI.
 */
package com.lordara.lordara.http;

import com.lordara.libs.net.Response;

import java.util.TreeMap;

/**
 * @function 网络请求
 */
public abstract class AbstractHttpListener implements HttpListener {


    public abstract void doInUI(Request request, Response jsonResponse);

    public TreeMap<String, Object> getParams(Request request) {
        return new TreeMap<String, Object>();
    }

    public void doInBackground(Request request, Response response) {
    }


    public String getUrl(Request request) {
        return HttpHelper.SERVER + request.requestId;
    }

}
