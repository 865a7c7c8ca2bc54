// Stand-in for the old WeChat SDK's BaseResp: WeChat's answer to a request, with its error code
// (ErrCode) and transaction id; getType tells the request kind (1 sign-in, 2 share, 5 pay).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public static class ErrCode {
        public static final int ERR_OK = 0;
        public static final int ERR_USER_CANCEL = -2;
        public static final int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String transaction;

    public abstract int getType();
}
