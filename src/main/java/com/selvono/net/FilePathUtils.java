package com.selvono.net;

import android.content.Context;

import com.selvono.AppContext;

import java.io.File;

/**
 * The app's folders, under its external files folder (or its internal files folder when there is
 * no external storage), created on demand. Paths have no trailing "/", except
 * getUnzipPackageFile().
 */
public class FilePathUtils {

    private static final FilePathUtils instance = new FilePathUtils();

    private FilePathUtils() {
    }

    public static FilePathUtils getInstance() {
        return instance;
    }

    /** Same as getInstance(). */
    public static FilePathUtils getIntance(Context context) {
        return instance;
    }

    private static File rootDir() {
        Context context = AppContext.getInstance();
        File root = null;
        try {
            root = context.getExternalFilesDir(null);
        } catch (Exception ignored) {
        }
        return root != null ? root : context.getFilesDir();
    }

    private static String dir(String name) {
        File dir = new File(rootDir(), name);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** Downloads and attachments. */
    public static String getDefaultFilePath() {
        return dir("file");
    }

    /** Photos taken or made by the app. */
    public String getDefaultImagePath() {
        return dir("image");
    }

    /** Same as getDefaultImagePath(). */
    public String getDefaultImageFilePath() {
        return getDefaultImagePath();
    }

    /** Voice recordings. */
    public String getDefaultRecordPath() {
        return dir("record");
    }

    /** The app's database folder. */
    public String getDefaultDataBasePath() {
        return dir("database");
    }

    /** Scratch folder of the zip viewer, where it unpacks an archive. */
    public String getDefaultTempZipFilePath() {
        return dir("tempzip");
    }

    /** Log files waiting for upload. */
    public String getDefaultLogPath() {
        return dir("log");
    }

    /** The unpacked web packages. */
    public String getDefaultUnzipFile() {
        return dir("package");
    }

    /** getDefaultUnzipFile() with a trailing "/", so "crm/index.html" can be appended. */
    public String getUnzipPackageFile() {
        return getDefaultUnzipFile() + "/";
    }

    /** Deletes every file of the app's folders and caches (device wipe, forced logout). */
    public static void deleteAllCacel() {
        Context context = AppContext.getInstance();
        deleteContents(rootDir());
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
