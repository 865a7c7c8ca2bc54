package com.lordara.lordara.bean;

/**
 * The video of a live record: its url, cover image and length (time).
 */
public class OutdoorsActivityLiveVideoInfo {
    private String url;
    private String coverImage;
    private String time;

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getCoverImage() {
        return coverImage;
    }
    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }
    public void setTime(String time) {
        this.time = time;
    }
}
