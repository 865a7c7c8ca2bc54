// Stand-in for the QQ connect SDK's IUiListener: the result callback of a QQ sign-in, share or
// user-info call, with the three methods the app implements.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
