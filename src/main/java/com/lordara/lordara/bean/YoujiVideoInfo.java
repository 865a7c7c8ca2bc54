package com.lordara.lordara.bean;

/**
 * Content of a video travel note: the video length (video_time, milliseconds) and description.
 */
public class YoujiVideoInfo {
    private String video_url;
    private long video_time;
    private String description;

    public String getVideo_url() {
        return video_url;
    }
    public long getVideo_time() {
        return video_time;
    }
    public String getDescription() {
        return description;
    }
}
