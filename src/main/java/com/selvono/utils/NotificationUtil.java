/*
 * Keeps one Notification.Builder per download id so that progress can be changed in place.
 * setNotiType creates and posts it, updateNoti changes its bar, and cancelNoti forgets it and
 * removes it from the status bar. The context and NotificationManager are stored by setNotiType
 * and shared by the later calls, so updates and cancels made before any setNotiType do nothing.
 * Every builder uses the low-importance "download" channel.
 */
package com.selvono.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

import com.selvono.xsimple.crm.formal.R;

/**
 * Download progress in the status bar: one ongoing notification per id.
 */
public class NotificationUtil {
    private static final String CHANNEL_ID = "download";

    private static NotificationUtil instance;

    private Context mContext;
    private NotificationManager mManager;
    /**
     * Keyed by notification id. Calling setNotiType again with the same id replaces the builder
     * and restarts the bar as indeterminate.
     */
    private final SparseArray<Notification.Builder> mBuilders = new SparseArray<>();

    public static synchronized NotificationUtil getInstance() {
        if (instance == null) {
            instance = new NotificationUtil();
        }
        return instance;
    }

    /**
     * Shows the notification for id with title and an indeterminate bar.
     */
    @SuppressWarnings("deprecation")
    public void setNotiType(Context context, int id, String title) {
        if (context == null) {
            return;
        }
        // Only the application context is stored, so the singleton holds no reference to an
        // activity.
        mContext = context.getApplicationContext();
        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mManager == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a notification needs an existing channel, so the channel is
            // created the first time it is missing.
            if (mManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        mContext.getString(R.string.noti_download_channel), NotificationManager.IMPORTANCE_LOW);
                mManager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(mContext.getString(R.string.noti_downloading))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, true);
        mBuilders.put(id, builder);
        notify(id, builder);
    }

    /**
     * Updates the bar; total below 1 (unknown length) keeps it indeterminate.
     */
    public void updateNoti(int id, int total, int progress) {
        Notification.Builder builder = mBuilders.get(id);
        if (builder == null || mContext == null) {
            return;
        }
        if (total > 0) {
            // The long multiply keeps progress*100 from overflowing int for large byte counts. For
            // example, 3,500,000 of 7,000,000 gives 50.
            int percent = (int) (progress * 100L / total);
            builder.setProgress(100, percent, false)
                    .setContentText(mContext.getString(R.string.noti_download_progress, percent));
        } else {
            builder.setProgress(100, 0, true);
        }
        notify(id, builder);
    }

    public void cancelNoti(int id) {
        mBuilders.remove(id);
        if (mManager != null) {
            mManager.cancel(id);
        }
    }

    /**
     * Each call builds a fresh Notification from the stored builder and reposts it under the same
     * id, which replaces the one already shown.
     */
    private void notify(int id, Notification.Builder builder) {
        try {
            mManager.notify(id, builder.build());
        } catch (Exception e) {
            // e.g. notifications not permitted: the download goes on without one.
            e.printStackTrace();
        }
    }
}
