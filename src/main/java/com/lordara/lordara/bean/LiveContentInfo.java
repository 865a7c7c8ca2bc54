package com.lordara.lordara.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Parsed content of a LiveInfo: its text and, for image records, the images.
 */
public class LiveContentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String text;
    private List<LiveImageInfo> images;

    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
    public List<LiveImageInfo> getImages() {
        return images;
    }
}
