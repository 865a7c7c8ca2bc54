/*
 * Holds a photo's id and url with plain accessors; being Serializable, it can be put whole into an
 * Intent or Bundle.
 */
package com.lordara.lordara.bean;

import java.io.Serializable;

/**
 * One photo of a UserAlbum (photo_list entry).
 */
public class AlbumInfo implements Serializable {
    /**
     * Fixed, so the serialized form does not depend on a computed default id.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String url;

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
}
