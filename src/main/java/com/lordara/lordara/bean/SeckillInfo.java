package com.lordara.lordara.bean;

/**
 * A flash-sale live record (record_list entry). content is JSON text that is parsed into info.
 */
public class SeckillInfo {
    private String content;
    private transient SeckillContentBean info;

    public String getContent() {
        return content;
    }
    public SeckillContentBean getInfo() {
        return info;
    }
    public void setInfo(SeckillContentBean info) {
        this.info = info;
    }
}
