package com.lordara.lordara.bean;

/**
 * Content of a live record shown as plain text.
 */
public class OutdoorsActivityLiveTextInfo {
    private String text;

    public void setText(String text) {
        this.text = text;
    }
}
