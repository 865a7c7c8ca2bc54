package com.lordara.lordara.bean;

/**
 * A live record of an outing or a knot (record_list entry). type holds the server's code, which
 * getType reads as LiveInfo does: 0 push, 1 text, 2 image, 3 images, 5 video. content is the raw record content; info is what the caller parsed from it
 * (OutdoorsActivityLiveImagesData, OutdoorsActivityLiveTextInfo or OutdoorsActivityLiveVideoData)
 * and is never read from or written to JSON. time_point is stored in seconds and returned times
 * 1000.
 */
public class OutdoorsActiveLiveInfo {
    private String id;
    private String type;
    private String content;
    private String creator_id;
    private long time_point;
    private transient Object info;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public int getType() {
        LiveInfo live = new LiveInfo();
        live.setType(type);
        return live.getType();
    }
    public void setType(int type) {
        LiveInfo live = new LiveInfo();
        live.setShowType(type);
        this.type = live.getShowType();
    }
    public String getContent() {
        return content;
    }
    public String getCreator_id() {
        return creator_id;
    }
    public void setCreator_id(String creator_id) {
        this.creator_id = creator_id;
    }
    public long getTime_point() {
        return time_point * 1000;
    }
    public void setTime_point(long time_point) {
        this.time_point = time_point;
    }
    public Object getInfo() {
        return info;
    }
    public void setInfo(Object info) {
        this.info = info;
    }
}
