// Stand-in for Qiniu's UpCompletionHandler (see UploadManager): called on the main thread when an
// upload ends.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    /** res is the upload host's JSON answer when info.statusCode is 200, else null. */
    void complete(String key, ResponseInfo info, JSONObject res);
}
