/*
 * Static helpers used across the app. Device id, version and network checks read system services,
 * and unZipResourcePackage extracts web packages with a check on every entry's path. The dialog
 * methods all go through runOnMain, so background threads may call them. The update and call
 * actions start screens through the local startActivity, which handles non-activity contexts.
 * getDevId caches its first answer in a static field for the life of the process.
 */
package com.selvono.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.selvono.AppContext;
import com.selvono.app.login.presenter.LoginPresenter;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.FileCallbackListenner;
import com.selvono.net.OkHttpManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * General helpers: device and version info, network state, unzipping web packages, and the common
 * dialogs (update, logout, phone call, confirm).
 */
public class Util {

    /**
     * Set by the first getDevId call and returned unchanged afterwards. Access is guarded because
     * getDevId is synchronized.
     */
    private static String sDevId;

    /**
     * An id for this device: the IMEI where the system still gives it, else the Android id, else a
     * random id kept in the preferences.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static synchronized String getDevId(Context context) {
        if (!TextUtils.isEmpty(sDevId)) {
            return sDevId;
        }
        String id = null;
        try {
            // The IMEI is asked for only below API level 29 and only with READ_PHONE_STATE
            // granted; otherwise the next source is used.
            if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    id = tm.getDeviceId();
                }
            }
        } catch (Exception e) {
            // A SecurityException or any other failure from the telephony call just falls through
            // to the Android id.
            id = null;
        }
        // isNull also rejects blank text and the text "null", so such a value counts as missing.
        if (isNull(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (isNull(id)) {
            // The random fallback is stored under "device_uuid", so the same id returns after a
            // restart. It is kept as 32 hex characters, with the hyphens removed.
            id = PreferenceUtils.getInstance().getString("device_uuid", null);
            if (isNull(id)) {
                id = UUID.randomUUID().toString().replace("-", "");
                PreferenceUtils.getInstance().putString("device_uuid", id);
            }
        }
        sDevId = id;
        return id;
    }

    /** The installed version name, or "" if unknown. */
    public static String getSoftVersion() {
        // Any lookup failure, including a missing package, gives "" instead of an exception.
        Context context = AppContext.getInstance();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only when there is an active network that reports itself connected. With no active
        // network, the result is false.
        return info != null && info.isConnected();
    }

    /** True for null, blank text and the text "null" (what JSON gives for a null value). */
    public static boolean isNull(String s) {
        // Trimming and ignoring case mean that " NULL " also counts as null.
        return s == null || s.trim().length() == 0 || "null".equalsIgnoreCase(s.trim());
    }

    /** The last part of a URL or path, without a query. */
    public static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        String name = url;
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 10dp at density
        // 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Unzips a package into a folder (created if needed). Entries that would land outside the
     * folder are refused. Returns false on any failure.
     */
    public static boolean unZipResourcePackage(File zipFile, String destDir) {
        if (zipFile == null || !zipFile.isFile() || destDir == null) {
            return false;
        }
        ZipInputStream zis = null;
        try {
            File root = new File(destDir);
            // If the target folder cannot be created, the method returns false before the zip is
            // opened.
            if (!root.isDirectory() && !root.mkdirs()) {
                return false;
            }
            // The trailing separator stops a sibling folder such as "web2" from passing the prefix
            // test meant for "web".
            String rootPath = root.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(new FileInputStream(zipFile));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(root, entry.getName());
                // The canonical path resolves "../" in entry names. An entry like "../x" lands
                // outside the root, which aborts the rest of the unzip with false; files already
                // written stay in place.
                if (!out.getCanonicalPath().startsWith(rootPath)) {
                    throw new IOException("Zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    File parent = out.getParentFile();
                    // Parent folders are created here for files whose directory entry is missing
                    // or comes later in the archive.
                    if (parent != null && !parent.isDirectory()) {
                        parent.mkdirs();
                    }
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                    try {
                        int len;
                        // zis.read returns -1 at the end of the current entry, not of the whole
                        // archive, so each file receives only its own bytes.
                        while ((len = zis.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                    } finally {
                        os.close();
                    }
                }
                zis.closeEntry();
            }
            return true;
        } catch (Exception e) {
            // Any failure is logged through LogUtil and returned as false. The finally block
            // closes the zip stream on both paths.
            LogUtil.exception(e);
            return false;
        } finally {
            closeQuietly(zis);
        }
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Runs r now on the main thread, else posts it there. */
    static void runOnMain(Runnable r) {
        // Comparing loopers tells whether this is the main thread. If it is, r runs before the
        // method returns; otherwise it is queued and the caller carries on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * Starting an activity from a context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK,
     * so the flag is added only in that case.
     */
    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Offers a new version. type 1 is a required update (no "later" button, cannot be dismissed);
     * cancelable lets back/outside taps close an optional one. An .apk address is downloaded with a
     * progress notification and installed; any other address opens in the browser. A url that is
     * not an address (e.g. a marker) falls back to the cached "update_url".
     */
    public static void showUpdateDialog(final Context context, final String url, final String message,
                                        final String title, final int type, final boolean cancelable) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                String target = url;
                // For example, a url of "1" fails the "http" prefix test, so the cached update_url
                // is used instead, or null if the cache holds no String under that key.
                if (target == null || !target.startsWith("http")) {
                    Object cached = DataCache.getInstance().get("update_url");
                    target = cached instanceof String ? (String) cached : null;
                }
                final String address = target;
                // A forced update ignores the cancelable argument and drops the later button, so
                // only the update button remains.
                final boolean forced = type == 1;
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(isNull(title) ? "版本更新" : title)
                        .setMessage(isNull(message) ? "发现新版本，是否更新？" : message)
                        .setCancelable(cancelable && !forced)
                        .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                update(context, address, title);
                            }
                        });
                if (!forced) {
                    builder.setNegativeButton("以后再说", null);
                }
                builder.show();
            }
        });
    }

    private static void update(final Context context, String address, String title) {
        // An address still empty after the cache fallback only shows a toast.
        if (isNull(address)) {
            ToastUtil.showToast(context, "更新地址为空");
            return;
        }
        // The name is checked with the query already removed, so ".../app.apk?t=1" still counts as
        // an apk.
        if (getFileName(address).toLowerCase().endsWith(".apk")) {
            ToastUtil.showToast(context, "正在后台下载新版本");
            // The download, its notification and the install are configured on OkHttpManager's
            // builder. Of the callbacks, only onError does anything, by showing a toast.
            OkHttpManager.download(context.getApplicationContext()).setUrl(address).setInstall(true)
                    .setShowNotice(true).setNoticeTitle(isNull(title) ? "版本更新" : title)
                    .execute(new FileCallbackListenner() {
                        @Override
                        public void onError(Exception e) {
                            ToastUtil.showToast(context, "下载失败，请稍后重试");
                        }

                        @Override
                        public void onResponse(File response) {
                        }

                        @Override
                        public void inProgress(long progress, long total) {
                        }

                        @Override
                        public void onBefore() {
                        }
                    });
        } else {
            try {
                // If no app can open the address, the start throws; the exception is caught here
                // and turned into a toast.
                startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
            } catch (Exception e) {
                ToastUtil.showToast(context, "没有可以打开更新地址的应用");
            }
        }
    }

    /**
     * Asks to log out; on yes the session data is dropped and every screen makes way for the login
     * screen.
     */
    public static void showLogOutDialog(final Context context) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage("确定要退出登录吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The login flag and the cache are cleared before the login screen
                                // starts. CLEAR_TASK combined with NEW_TASK finishes the task's
                                // other activities, so back cannot return to them.
                                LoginPresenter.isLogin = false;
                                DataCache.getInstance().clear();
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intent);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }

    /** Calls the number (dials it when the call permission is missing). */
    public static void goCallPhone(Context context, String phone) {
        if (isNull(phone)) {
            return;
        }
        Uri uri = Uri.parse("tel:" + phone.trim());
        // ACTION_CALL needs the CALL_PHONE permission. Without it, ACTION_DIAL opens the dialer
        // with the number filled in, and the user presses call.
        boolean canCall = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        try {
            startActivity(context, new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, uri));
        } catch (Exception e) {
            ToastUtil.showToast(context, "无法拨打电话");
        }
    }

    /** Lets the user pick one of several numbers, then calls it. */
    public static void selectCallPhone(final Context context, final String[] phones) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle("选择号码")
                        .setItems(phones, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index of the tapped row, so the rows follow the
                                // order of the phones array.
                                goCallPhone(context, phones[which]);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }

    /**
     * A confirm dialog. An empty confirm label becomes "确定"; the cancel button shows only with a
     * label. iconRes 0 means no icon. Only the buttons close it.
     */
    public static void showDialog(final Context context, final String title, final String content,
                                  final String confirmLabel, final DialogInterface.OnClickListener onConfirm,
                                  final String cancelLabel, final DialogInterface.OnClickListener onCancel,
                                  final int iconRes) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // With setCancelable(false), back and outside taps do nothing, so only a button
                // closes the dialog. A null listener still closes it when tapped.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setMessage(content)
                        .setCancelable(false)
                        .setPositiveButton(isNull(confirmLabel) ? "确定" : confirmLabel, onConfirm);
                if (!isNull(title)) {
                    builder.setTitle(title);
                }
                if (!isNull(cancelLabel)) {
                    builder.setNegativeButton(cancelLabel, onCancel);
                }
                if (iconRes != 0) {
                    builder.setIcon(iconRes);
                }
                builder.show();
            }
        });
    }
}
