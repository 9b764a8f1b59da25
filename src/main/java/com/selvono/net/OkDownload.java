/*
 * Builds and runs one asynchronous file download through the shared OkHttpUtils GET builder.
 * Callers chain the setters, at least setUrl, and then call execute, which passes the fields into
 * download. download adds headers, a Cookie for matching URLs and query parameters, then picks the
 * file name and saves into the FilePathUtils default path. A FileCallBack then drives an optional
 * progress dialog, an optional throttled notification keyed by mNoticeId, the caller's
 * FileCallbackListenner and, on success, an optional install of the file as an APK. The dialog and
 * the notification timestamp are instance fields, so overlapping downloads on one instance share
 * and overwrite them.
 */
package com.selvono.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.selvono.net.library.OkHttpUtils;
import com.selvono.net.library.builder.GetBuilder;
import com.selvono.net.library.callback.FileCallBack;
import com.selvono.utils.NotificationUtil;
import com.selvono.widget.ProgressDialog;

import java.io.File;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Request;

public class OkDownload {
    private Context mContext;
    private String mUrl;
    private Map<String, String> mHeaders;
    private Map<String, String> mParams;
    private boolean mShowLoading;
    private boolean mInstall;
    private String mFileName;

    /**
     * The same id creates, updates and cancels the notification, so two downloads of the same URL
     * share one notification.
     */
    private int mNoticeId;
    private boolean mShowNotice;
    private String mNoticeTitle;
    /**
     * Holds the dialog from the most recent showLoading call; hideLoading dismisses only this one.
     */
    private ProgressDialog progressDialog;

    public OkDownload(Context context) {
        this.mContext = context;
    }

    public OkDownload setUrl(String url) {
        // The id is the URL's String hashCode, so equal URLs give equal ids, and different URLs
        // that collide share a notification.
        this.mNoticeId = url.hashCode();
        this.mUrl = url;
        return this;
    }

    public OkDownload setFileName(String fileName) {
        this.mFileName = fileName;
        return this;
    }

    public OkDownload setHeaders(Map<String, String> headers) {
        this.mHeaders = headers;
        return this;
    }

    public OkDownload setParams(Map<String, String> params) {
        this.mParams = params;
        return this;
    }

    public OkDownload setShowLoading(boolean showLoading) {
        this.mShowLoading = showLoading;
        return this;
    }

    public OkDownload setInstall(boolean install) {
        this.mInstall = install;
        return this;
    }

    public OkDownload setShowNotice(boolean showNotice) {
        this.mShowNotice = showNotice;
        return this;
    }

    public OkDownload setNoticeTitle(String noticeTitle) {
        this.mNoticeTitle = noticeTitle;
        return this;
    }

    /**
     * setUrl must be called first, because download calls url.contains and that throws on a null
     * URL. The notice title is resolved inside download, not here.
     */
    public void execute(FileCallbackListenner listenner) {
        download(mContext, mUrl, mHeaders, mParams, mShowLoading, mShowNotice, listenner);
    }

    /**
     * isShow and isShowNotice arrive as arguments, while mFileName, mNoticeTitle, mNoticeId and
     * mInstall are read straight from the instance, and mNoticeTitle is written back when it is
     * empty.
     */
    private void download(final Context context, String url, Map<String, String> headers, Map<String, String> params, boolean isShow, final boolean isShowNotice,
                          final FileCallbackListenner listenner) {
        // The dialog appears before the request is built, and only onError or onResponse dismiss
        // it.
        if (isShow) {
            showLoading(context);
        }
        GetBuilder builder = OkHttpUtils
                .get()
                .url(url);
        // The session is read once per download and is used below as the Cookie value, but only
        // for URLs containing "crm-web".
        String session = OkHttpManager.getXWebLonginSession();
        if (headers != null && headers.size() > 0) {
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
            // The Cookie is added in both branches, after any caller headers, so a "crm-web" URL
            // with a non-empty session gets it whether or not headers were given.
            if (url.contains("crm-web") && !TextUtils.isEmpty(session)) {
                builder.addHeader("Cookie", session);
            }
        } else if (url.contains("crm-web") && !TextUtils.isEmpty(session)) {
            builder.addHeader("Cookie", session);
        }
        // A null or empty map adds no parameters.
        if (params != null && params.size() > 0) {
            Set<Map.Entry<String, String>> entries = params.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                builder.addParams(entry.getKey(), entry.getValue());
            }
        }
        // The name falls back from mFileName to the URL's last path segment, and stays "temp" only
        // if that derivation throws.
        String saveName = "temp";
        try {
            if (!TextUtils.isEmpty(mFileName)) {
                saveName = mFileName;
            } else {
                saveName = url.substring(url.lastIndexOf("/") + 1, url.length());
            }
            // An empty title is replaced by the save name and kept in the field, so later executes
            // on this instance reuse it.
            if (TextUtils.isEmpty(mNoticeTitle)) {
                mNoticeTitle = saveName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String savePath = FilePathUtils.getInstance().getDefaultFilePath();

        final String finalsaveName = saveName;
        builder
                .build()
                .execute(new FileCallBack(savePath, finalsaveName) {
                    // Creates the notification before the transfer starts, then tells the
                    // listener.
                    @Override
                    public void onBefore(Request request, int id) {
                        if (isShowNotice) {
                            NotificationUtil.getInstance().setNotiType(context, mNoticeId, mNoticeTitle);
                        }
                        if (listenner != null) {
                            listenner.onBefore();
                        }
                    }

                    @Override
                    public void inProgress(long progress, long total, int id) {
                        if (isShowNotice) {
                            long currentTime = System.currentTimeMillis();
                            long timeD = currentTime - lastNoticeTime;
                            // Updates closer together than 500 ms are dropped. With the last
                            // update at 1000 ms, a call at 1300 ms (gap 300) returns, while one at
                            // 1600 ms (gap 600) goes through and resets lastNoticeTime; a gap of 0
                            // or less also passes. The early return skips the listener as well, so
                            // while notices are shown, throttled progress never reaches it.
                            if (0 < timeD && timeD < 500) {//防止频频刷新导致卡顿
                                return;
                            }
                            lastNoticeTime = currentTime;
                            // Progress and total are cast to int for the notification, while the
                            // listener below gets the full long values.
                            NotificationUtil.getInstance().updateNoti(mNoticeId, (int) total, (int) progress);
                        }
                        if (listenner != null) {
                            listenner.inProgress(progress, total);
                        }
                    }

                    // Cancels the notification and dismisses the dialog before reporting, so both
                    // are cleared even if the listener throws.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (isShowNotice) {
                            NotificationUtil.getInstance().cancelNoti(mNoticeId);
                        }
                        hideLoading();
                        if (listenner != null) {
                            listenner.onError(e);
                        }
                    }

                    // The listener hears about the file before the install starts, and install
                    // runs only when setInstall(true) was called; its boolean result is not
                    // checked.
                    @Override
                    public void onResponse(File response, int id) {
                        if (isShowNotice) {
                            NotificationUtil.getInstance().cancelNoti(mNoticeId);
                        }
                        hideLoading();
                        if (listenner != null) {
                            listenner.onResponse(response);
                        }
                        if (mInstall) {
                            install(context, response);
                        }
                    }
                });
    }

    /**
     * Time of the last notification update in milliseconds, shared by every callback of this
     * instance; it starts at 0, so the first update always passes the throttle.
     */
    private long lastNoticeTime = 0;

    /**
     * Same flow as download, but the save name is passed in, no "crm-web" Cookie is added, and
     * mNoticeTitle is used as it stands, with no fallback to the file name.
     */
    private void downloadWithName(final Context context, String saveFileName, String url, Map<String, String> headers, Map<String, String> params, boolean isShow,
                                  final boolean isShowNotice, final FileCallbackListenner listenner) {
        if (isShow) {
            showLoading(context);
        }
        GetBuilder builder = OkHttpUtils
                .get()
                .url(url);
        if (headers != null && headers.size() > 0) {
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        if (params != null && params.size() > 0) {
            Set<Map.Entry<String, String>> entries = params.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                builder.addParams(entry.getKey(), entry.getValue());
            }
        }
        final String finalsaveName = saveFileName;
        String savePath = FilePathUtils.getInstance().getDefaultFilePath();
        builder
                .build()
                .execute(new FileCallBack(savePath, finalsaveName) {
                    @Override
                    public void onBefore(Request request, int id) {
                        if (isShowNotice) {
                            NotificationUtil.getInstance().setNotiType(context, mNoticeId, mNoticeTitle);
                        }
                        if (listenner != null) {
                            listenner.onBefore();
                        }
                    }

                    @Override
                    public void inProgress(long progress, long total, int id) {
                        if (isShowNotice) {
                            long currentTime = System.currentTimeMillis();
                            long timeD = currentTime - lastNoticeTime;
                            if (0 < timeD && timeD < 500) {//防止频频刷新导致卡顿
                                return;
                            }
                            lastNoticeTime = currentTime;
                            NotificationUtil.getInstance().updateNoti(mNoticeId, (int) total, (int) progress);
                        }
                        if (listenner != null) {
                            listenner.inProgress(progress, total);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (isShowNotice) {
                            NotificationUtil.getInstance().cancelNoti(mNoticeId);
                        }
                        hideLoading();
                        if (listenner != null) {
                            listenner.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        if (isShowNotice) {
                            NotificationUtil.getInstance().cancelNoti(mNoticeId);
                        }
                        hideLoading();
                        if (listenner != null) {
                            listenner.onResponse(response);
                        }
                        if (mInstall) {
                            install(context, response);
                        }
                    }
                });
    }

    /**
     * Each call creates a new dialog and replaces the field. Any exception from creating or
     * showing it is printed and swallowed, so the download still runs without a dialog, and a null
     * context shows nothing.
     */
    private void showLoading(Context context) {
        if (context != null) {
            try {
                progressDialog = ProgressDialog.createDialog(context,null, false);
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when no dialog was created or it is already hidden, and exceptions from
     * dismissing are printed and swallowed so the callbacks carry on to the listener.
     */
    private void hideLoading() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when an install screen was requested for an existing regular file, and
     * false for a null, missing or directory path.
     */
    private boolean install(Context context, File file) {
        boolean ret = false;
        if (file != null) {
            if (file.exists() && file.isFile()) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The context may not be an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK
                // when an activity is started from a non-Activity context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Lets the receiving installer read the content URI that getUri returns on newer
                // platforms.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setDataAndType(getUri(context, file), "application/vnd.android.package-archive");
                context.startActivity(i);
                ret = true;
            }
        }
        return ret;
    }

    public static Uri getUri(Context mContext, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
