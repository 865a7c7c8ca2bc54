// Stand-in for the Sina Weibo SDK's WeiboMessage: a single-media Weibo share.
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public BaseMediaObject mediaObject;
}
