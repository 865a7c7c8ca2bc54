package com.lordara.lordara.bean;

/**
 * A knot video (a knot's main_video or one of its apply_videos): id, cover picture and
 * description.
 */
public class KnotApplyVideoInfo {
    private String id;
    private String pic;
    private String desc;
    private String url;

    public String getId() {
        return id;
    }
    public String getPic() {
        return pic;
    }
    public String getUrl() {
        return url;
    }
    public String getDesc() {
        return desc;
    }
}
