// Stand-in for the Sina Weibo SDK's WeiboMultiMessage: a Weibo share with text and media.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public BaseMediaObject mediaObject;
}
