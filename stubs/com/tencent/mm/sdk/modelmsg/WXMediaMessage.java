// Stand-in for the old WeChat SDK's WXMediaMessage: the shared message (title, description,
// thumbnail bytes and one media object).
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    /** The kinds of content a shared message can carry. */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;
}
