/*
 * Wraps the picture list of one live record; images stays null until set, so readers must handle
 * null as well as empty.
 */
package com.lordara.lordara.bean;

import java.util.ArrayList;

/**
 * Content of a type 3 (images) live record.
 */
public class OutdoorsActivityLiveImagesData {
    private ArrayList<OutdoorsActivityLiveImageInfo> images;

    public ArrayList<OutdoorsActivityLiveImageInfo> getImages() {
        return images;
    }
    public void setImages(ArrayList<OutdoorsActivityLiveImageInfo> images) {
        this.images = images;
    }
}
