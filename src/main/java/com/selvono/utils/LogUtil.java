package com.selvono.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selvono.AppContext;
import com.selvono.data.db.LogDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * App log. Everything goes to logcat; once the debug log is on (startLog), entries are also saved
 * for the log screen and announced with PubConstant.ACTION_NEW_LOG (extras level, tag, time, msg).
 */
public class LogUtil {

    /** True once the debug log is started (six taps on the login background). */
    public static boolean debug = false;

    private static final String TAG = "CRM";
    private static final ExecutorService sWriter = Executors.newSingleThreadExecutor();

    public static void startLog() {
        debug = true;
    }

    public static void exception(Exception e) {
        if (e == null) {
            return;
        }
        Log.w(TAG, e);
        record(Log.ERROR, TAG, Log.getStackTraceString(e));
    }

    public static void w(String tag, String msg, Throwable tr) {
        String text = msg == null ? "" : msg;
        if (tr != null) {
            Log.w(tag, text, tr);
            text = text + "\n" + Log.getStackTraceString(tr);
        } else {
            Log.w(tag, text);
        }
        record(Log.WARN, tag, text);
    }

    private static void record(final int level, String tag, final String msg) {
        final Context context = AppContext.getInstance();
        if (!debug || context == null) {
            return;
        }
        final String t = tag == null ? "" : tag;
        final long time = System.currentTimeMillis();
        sWriter.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new LogDao(context).add(new LogDao.LogItem(level, time, t, msg));
                } catch (Exception e) {
                    Log.w(TAG, "log not saved", e);
                }
            }
        });
        Intent intent = new Intent(PubConstant.ACTION_NEW_LOG);
        intent.setPackage(context.getPackageName());
        intent.putExtra("level", level);
        intent.putExtra("tag", t);
        intent.putExtra("time", time);
        intent.putExtra("msg", msg);
        context.sendBroadcast(intent);
    }
}
