// Stand-in for the Sina Weibo SDK's BaseResponse: the Weibo app's answer to a share, with its
// error code (WBConstants.ErrorCode), message and transaction id.
package com.sina.weibo.sdk.api.share;

public abstract class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
