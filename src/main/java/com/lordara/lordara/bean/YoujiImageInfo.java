package com.lordara.lordara.bean;

/**
 * One picture of a picture travel note (an entry of the note's content).
 */
public class YoujiImageInfo {
    private String image_url;
    private String description;

    public String getImage_url() {
        return image_url;
    }
    public String getDescription() {
        return description;
    }
}
