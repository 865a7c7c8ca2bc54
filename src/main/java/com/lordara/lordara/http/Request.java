/*
 * Carries the path id that AbstractHttpListener.getUrl appends to the server address. It also
 * holds a map that HttpHelper.request fills with the sent parameters under the key "params".
 */
package com.lordara.lordara.http;

import java.util.HashMap;
import java.util.Map;

/**
 * @function 网络请求体 */
public class Request
{
    public String requestId;
    // 请求的各种参数,保存至此.此处便于方法回调。
    public Map<String, Object> params;

    public Request()
    {
        this.params = new HashMap<String, Object>();
    }

    public static Request getRequset(String key)
    {
        Request r = new Request();
        r.requestId = key;
        return r;
    }
}
