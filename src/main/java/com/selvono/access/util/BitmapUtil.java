package com.selvono.access.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap helpers for the native bridges: scaled decoding, Base64 thumbnails for the page, and
 * writing bitmaps or Base64 data into files.
 */
public class BitmapUtil {

    private static final String TAG = "BitmapUtil";
    /** Longest side a photo keeps after saveMobileMatrixImage. */
    private static final int MAX_PHOTO_SIDE = 1920;
    /** Longest side of the video frame thumbnail. */
    private static final int VIDEO_THUMB_SIDE = 320;

    /**
     * Decodes the file with a power-of-two sample size, the largest that still keeps the image at
     * least width x height. Returns null when the file is not an image.
     */
    public static Bitmap decodeThumbBitmapForFile(String path, int width, int height) {
        BitmapFactory.Options opts = bounds(path);
        if (opts == null) {
            return null;
        }
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return decode(path, sample);
    }

    /**
     * Decodes the file reduced to fit about width x height (the sample size is the larger side
     * ratio, rounded up), keeping the aspect ratio.
     */
    public static Bitmap compressBySize(String path, int width, int height) {
        BitmapFactory.Options opts = bounds(path);
        if (opts == null) {
            return null;
        }
        int sw = (int) Math.ceil(opts.outWidth / (double) width);
        int sh = (int) Math.ceil(opts.outHeight / (double) height);
        return decode(path, Math.max(1, Math.max(sw, sh)));
    }

    /**
     * @return the image thumbnail (see decodeThumbBitmapForFile) as Base64 JPEG, or "" when the file
     * cannot be decoded
     */
    public static String bitmapToString(String path, int width, int height, int quality) {
        Bitmap bitmap = decodeThumbBitmapForFile(path, width, height);
        if (bitmap == null) {
            return "";
        }
        String s = bitmapToString(bitmap, quality);
        bitmap.recycle();
        return s;
    }

    /**
     * @return the bitmap as Base64 JPEG without line breaks, or "" for null
     */
    public static String bitmapToString(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Rewrites a photo in place so that it stands upright (the EXIF rotation is applied) and its
     * longest side is at most MAX_PHOTO_SIDE. The file keeps its format (JPEG or PNG). A photo
     * that needs neither is left untouched.
     */
    public static void saveMobileMatrixImage(String path) {
        BitmapFactory.Options opts = bounds(path);
        if (opts == null) {
            return;
        }
        int degree = readDegree(path);
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_PHOTO_SIDE) {
            sample *= 2;
        }
        if (degree == 0 && sample == 1) {
            return;
        }
        Bitmap bitmap = decode(path, sample);
        if (bitmap == null) {
            return;
        }
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }
        boolean png = "image/png".equals(opts.outMimeType);
        try {
            write(bitmap, new File(path), png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90);
        } catch (IOException e) {
            Log.w(TAG, "cannot rewrite " + path, e);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * @return the first frame of the video as a Base64 JPEG thumbnail, or "" when there is none
     */
    public static String getVideoBase64Str(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return "";
            }
            int side = Math.max(frame.getWidth(), frame.getHeight());
            if (side > VIDEO_THUMB_SIDE) {
                float k = VIDEO_THUMB_SIDE / (float) side;
                Bitmap small = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * k)),
                        Math.max(1, Math.round(frame.getHeight() * k)), true);
                if (small != frame) {
                    frame.recycle();
                    frame = small;
                }
            }
            String s = bitmapToString(frame, 80);
            frame.recycle();
            return s;
        } catch (Exception e) {
            Log.w(TAG, "no frame from " + videoPath, e);
            return "";
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
    }

    /**
     * Decodes Base64 data (any of the Base64 flavours with or without line breaks) into file,
     * replacing what was there.
     */
    public static void addRecodeToSDCardCache(String base64, File file) throws IOException {
        byte[] data;
        try {
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad Base64 data", e);
        }
        mkParent(file);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the bitmap into file: PNG for a ".png" name, JPEG (quality 90) otherwise.
     */
    public static void addBitmapToSDCardCache(Bitmap bitmap, File file) throws IOException {
        if (bitmap == null) {
            throw new IOException("no bitmap for " + file);
        }
        boolean png = file.getName().toLowerCase().endsWith(".png");
        write(bitmap, file, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90);
    }

    private static BitmapFactory.Options bounds(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        return opts;
    }

    private static Bitmap decode(String path, int sample) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "out of memory decoding " + path);
            return null;
        }
    }

    private static int readDegree(String path) {
        try {
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static void mkParent(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /** Writes to a temporary file first, so a failed write leaves the old file as it was. */
    private static void write(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) throws IOException {
        mkParent(file);
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        boolean ok;
        try {
            ok = bitmap.compress(format, quality, out);
        } finally {
            out.close();
        }
        if (!ok || !(tmp.renameTo(file) || (file.delete() && tmp.renameTo(file)))) {
            tmp.delete();
            throw new IOException("cannot write " + file);
        }
    }
}
