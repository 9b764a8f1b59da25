package com.selvono.PhotoUpAlbum.bean;

import java.io.Serializable;

/**
 * One image of an album: its MediaStore id and file path.
 */
public class PhotoUpImageItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String imageId;
    private String imagePath;

    public PhotoUpImageItem(String imageId, String imagePath) {
        this.imageId = imageId;
        this.imagePath = imagePath;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImagePath() {
        return imagePath;
    }
}
