// Stand-in for Qiniu's ResponseInfo (see com.qiniu.android.storage.UploadManager): how an upload
// ended. statusCode is the upload host's HTTP status, or one of the negative codes below when no
// answer came.
package com.qiniu.android.http;

public final class ResponseInfo {
    public static final int NETWORK_ERROR = -1;
    public static final int CANCELLED = -2;
    public static final int INVALID_FILE = -4;

    public final int statusCode;
    /** Why the upload failed, or null. */
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }
}
