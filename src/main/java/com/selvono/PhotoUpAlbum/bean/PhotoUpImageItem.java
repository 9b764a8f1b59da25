package com.selvono.PhotoUpAlbum.bean;

import java.io.Serializable;

/**
 * One image of an album: its file path.
 */
public class PhotoUpImageItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String imagePath;

    public PhotoUpImageItem(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }
}
