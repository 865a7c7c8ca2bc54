/*
 * Holds only an image path; being Serializable lets a LiveContentInfo serialize its image list
 * whole.
 */
package com.lordara.lordara.bean;

import java.io.Serializable;

/**
 * One image of a LiveContentInfo.
 */
public class LiveImageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String path;

    public String getPath() {
        return path;
    }
}
