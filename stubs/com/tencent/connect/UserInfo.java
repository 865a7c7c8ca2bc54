// Stand-in for the QQ connect SDK's UserInfo: fetches the signed-in QQ user's profile. There is
// no QQ service behind the stand-in, so the listener's onError is called.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        if (listener != null) listener.onError(new UiError(-1, "QQ service unavailable", null));
    }
}
