/*
 * Pairs a live-room video description with a line of explanatory text; both are plain references,
 * set and read unchanged.
 */
package com.lordara.lordara.bean;

public class OutdoorsActivityLiveVideoData {
    //直播间视频信息
    private OutdoorsActivityLiveVideoInfo videoInfo;
    //说明文字
    private String text;
    public OutdoorsActivityLiveVideoInfo getVideoInfo() {
        return videoInfo;
    }
    public void setVideoInfo(OutdoorsActivityLiveVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }

}
