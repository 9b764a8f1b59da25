package com.selvono.access.util;

import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import com.selvono.net.OkDownload;
import com.selvono.utils.ToastUtil;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the attachment screens. Network check and unzip are those of
 * com.selvono.utils.Util.
 */
public class Util {

    public static boolean isConnect(Context context) {
        return com.selvono.utils.Util.isNetConnect(context);
    }

    public static boolean upZipFile(File zipFile, String destDir) {
        return com.selvono.utils.Util.unZipResourcePackage(zipFile, destDir);
    }

    /** Deletes a file, or a folder with everything in it. A missing path is fine. */
    public static void deletefile(String path) throws IOException {
        delete(new File(path));
    }

    private static void delete(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("Cannot delete " + file.getAbsolutePath());
        }
    }

    /** Opens the file in another app chosen by its type. */
    public static void openFile(Context context, File file) {
        String name = file.getName();
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(OkDownload.getUri(context, file), type == null ? "*/*" : type);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.showToast(context, "没有应用可以打开该文件");
        }
    }
}
