package com.selvono.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Scales picked images down before they are sent, and saves the result.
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
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= width || opts.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeFile(path, decode);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "out of memory decoding " + path);
            return null;
        }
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
     * Saves bitmap at path (its folder is created): PNG for a ".png" name, JPEG (quality 85)
     * otherwise. A null bitmap or a failed write is logged and nothing is saved.
     */
    public static void saveImage(Context context, String path, Bitmap bitmap) {
        if (bitmap == null) {
            Log.w(TAG, "no image to save at " + path);
            return;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        boolean png = path.toLowerCase().endsWith(".png");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            Log.w(TAG, "cannot save " + path, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }
}
