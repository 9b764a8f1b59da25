package com.selvono.PhotoUpAlbum.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One album (MediaStore bucket): its name and its images, newest first. It travels to the image
 * grid as an intent extra, so it and its list are Serializable.
 */
public class PhotoUpImageBucket implements Serializable {
    private static final long serialVersionUID = 1L;

    private String bucketName;
    private ArrayList<PhotoUpImageItem> imageList = new ArrayList<PhotoUpImageItem>();

    public PhotoUpImageBucket(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public List<PhotoUpImageItem> getImageList() {
        return imageList;
    }
}
