package com.selvono.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.selvono.access.util.BitmapUtil;

import java.io.File;
import java.io.IOException;

/**
 * Scales picked images down before they are sent, and saves the result (through BitmapUtil).
 */
public class ImageUtil {

    private static final String TAG = "ImageUtil";
    /** Largest size a picked image keeps when it is not sent as the original. */
    public static int MAX_WIDTH = 720;
    public static int MAX_HEIGHT = 1280;

    /**
     * Decodes the image at path scaled to fit within width x height, keeping its aspect ratio.
     * A smaller image keeps its size. Returns null when the file is not an image.
     */
    public static Bitmap getImage(String path, int width, int height) {
        // A cheap subsampled decode to at most twice the size, then the exact scaling.
        Bitmap bmp = BitmapUtil.compressBySize(path, 2 * width, 2 * height);
        if (bmp == null) {
            return null;
        }
        float k = Math.min(width / (float) bmp.getWidth(), height / (float) bmp.getHeight());
        if (k >= 1f) {
            return bmp;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * k)),
                Math.max(1, Math.round(bmp.getHeight() * k)), true);
        if (scaled != bmp) {
            bmp.recycle();
        }
        return scaled;
    }

    /**
     * Saves bitmap at path as BitmapUtil.addBitmapToSDCardCache does (PNG for a ".png" name).
     * A null bitmap or a failed write is logged and nothing is saved.
     */
    public static void saveImage(Context context, String path, Bitmap bitmap) {
        try {
            BitmapUtil.addBitmapToSDCardCache(bitmap, new File(path));
        } catch (IOException e) {
            Log.w(TAG, "cannot save " + path, e);
        }
    }
}
