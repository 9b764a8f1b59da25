package com.selvono.utils;

import com.selvono.net.library.OkHttpUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking multipart upload (form field "file"); call it off the main thread.
 */
public class Upload {
    /**
     * Returns the reply body on a 2xx answer, or null when the file is missing or the upload
     * fails.
     */
    public static String uploadFile(String filePath, String url) {
        if (filePath == null || url == null) {
            return null;
        }
        File file = new File(filePath);
        if (!file.isFile()) {
            return null;
        }
        Response response = null;
        try {
            // The form request OkUpload sends, run here on a client with longer timeouts.
            Request request = OkHttpUtils.post().url(url).addFile("file", file.getName(), file)
                    .build().getOkHttpRequest().generateRequest();
            OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            response = client.newCall(request).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}
