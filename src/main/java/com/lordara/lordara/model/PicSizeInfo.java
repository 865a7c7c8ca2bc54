/*
 * Plain width-and-height pair; the no-argument constructor sets both to 0.
 */
package com.lordara.lordara.model;

public class PicSizeInfo {


    public PicSizeInfo(int widht,int height) {
        this.width = widht;
        this.height = height;
    }
    public PicSizeInfo() {
        width = height = 0;
    }
    public int width;
    public int height;
}
