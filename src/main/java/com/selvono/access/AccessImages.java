package com.selvono.access;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selvono.xsimple.crm.formal.R;

/**
 * Image loading of the picker and the viewer, through Universal Image Loader (set up here when
 * the app has not done so yet).
 */
final class AccessImages {

    private static DisplayImageOptions sOptions;

    private AccessImages() {
    }

    static ImageLoader loader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return loader;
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
