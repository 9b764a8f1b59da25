package com.selvono.access;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.selvono.xsimple.crm.formal.R;

/**
 * Image options and URIs of the picker and the viewer, for the Universal Image Loader that
 * AppContext sets up.
 */
final class AccessImages {

    private static DisplayImageOptions sOptions;

    private AccessImages() {
    }

    static DisplayImageOptions options() {
        if (sOptions == null) {
            sOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.as_image_loading)
                    .showImageForEmptyUri(R.drawable.as_image_fail)
                    .showImageOnFail(R.drawable.as_image_fail)
                    .cacheInMemory(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return sOptions;
    }

    /**
     * @return an image URI for a local path ("file://" is added) or the value itself when it
     * already has a scheme such as http://; null for an empty value
     */
    static String uri(String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.length() == 0) {
            return null;
        }
        return pathOrUrl.contains("://") ? pathOrUrl : "file://" + pathOrUrl;
    }
}
