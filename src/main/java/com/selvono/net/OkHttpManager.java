/*
 * Static entry points for the networking layer. Factory methods return fresh OkRequest, OkUpload
 * and OkDownload builders, cancelTask cancels calls by tag through the OkHttpUtils singleton, and
 * init installs an OkHttpClient with a persistent cookie jar and the library's default timeouts.
 * getInputStream and getDownloadFile run blocking downloads on the client that OkHttpUtils hands
 * out. The two session getters expose strings held by OkHttpUtils, and OkDownload sends one of
 * them as a Cookie.
 */
package com.selvono.net;

import android.content.Context;

import com.selvono.net.library.OkHttpUtils;
import com.selvono.net.library.cookie.CookieJarImpl;
import com.selvono.net.library.cookie.store.PersistentCookieStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpManager {
    public static OkRequest request(Context context, REQUEST_TYPE type) {
        return new OkRequest(context, type);
    }

    public static OkUpload upload(Context context, UPLOAD_TYPE type) {
        return new OkUpload(context, type);
    }

    public static OkDownload download(Context context) {
        return new OkDownload(context);
    }

    public static void cancelTask(Object tag) {
        OkHttpUtils.getInstance().cancelTag(tag);
    }

    /**
     * PersistentCookieStore keeps cookies across app restarts, and it gets the application context
     * rather than the context passed in, such as an Activity.
     */
    public static void init(Context content) {
        CookieJarImpl cookieJar = new CookieJarImpl(new PersistentCookieStore(content.getApplicationContext()));
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .connectTimeout(OkHttpUtils.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .readTimeout(OkHttpUtils.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .build();
        OkHttpUtils.initClient(okHttpClient);
    }

    /**
     * Uses a blocking execute call, so it must run off Android's main thread. It returns null on
     * an IOException or a non-2xx status; otherwise the caller owns the stream, and closing it
     * releases the response.
     */
    public static InputStream getInputStream(String downloadUrl) {
        Request request = new Request.Builder().url(downloadUrl).build();
        InputStream inputStream = null;
        try {
            Response response = OkHttpUtils.getInstance().getOkHttpClient().newCall(request).execute();
            // An error status has no file to give, only its error page.
            if (response.isSuccessful()) {
                inputStream = response.body().byteStream();
            } else {
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Also blocking. It saves under the URL's last path segment in the default directory, copying
     * 1024 bytes at a time, and returns null when the stream could not be opened or the copy
     * failed.
     */
    public static File getDownloadFile(String downloadUrl) {
        InputStream is = null;
        FileOutputStream fos = null;
        File saveFile = null;
        is = getInputStream(downloadUrl);
        if (is != null) {
            try {
                String saveName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.length());
                saveFile = new File(FilePathUtils.getInstance().getDefaultFilePath(), saveName);
                fos = new FileOutputStream(saveFile);
                byte[] b = new byte[1024];
                int len = 0;
                while ((len = is.read(b)) != -1) {
                    fos.write(b, 0, len);
                }
                is.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A download broken off leaves no file behind.
                if (saveFile != null) {
                    saveFile.delete();
                }
                saveFile = null;
            } finally {
                try {
                    is.close();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return saveFile;
    }

    /**
     * Chosen by callers of request() and handed unchanged to the new OkRequest.
     */
    public static enum REQUEST_TYPE {
        get, post, postString, put, delete;
    }

    public static enum UPLOAD_TYPE {
        post, form;
    }

    /**
     * Both getters read strings stored on the OkHttpUtils singleton, which may be null or empty;
     * OkDownload checks getXWebLonginSession with TextUtils.isEmpty before using it.
     */
    public static String getSession() {
        return OkHttpUtils.getInstance().mSession;
    }

    public static String getXWebLonginSession() {
        return OkHttpUtils.getInstance().xWebLoginSession;
    }
}
