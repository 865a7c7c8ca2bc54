// Stand-in for the EaseMob/Hyphenate IM SDK's EMCallBack: the result callback of a login or a
// message send, with the three methods the app implements.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
