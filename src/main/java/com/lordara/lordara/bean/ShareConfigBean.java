package com.lordara.lordara.bean;

/**
 * Share settings a web page hands to the app: whether to show the share menu ("1" shows it) and
 * the title, description, link and image of the share.
 */
public class ShareConfigBean {
    private String showShareMenu;
    private String title;
    private String desc;
    private String link;
    private String imgUrl;

    public String getShowShareMenu() {
        return showShareMenu;
    }
    public String getTitle() {
        return title;
    }
    public String getDesc() {
        return desc;
    }
    public String getLink() {
        return link;
    }
    public String getImgUrl() {
        return imgUrl;
    }
}
