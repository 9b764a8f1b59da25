package com.selvono.utils;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * Short toasts that may be shown from any thread.
 */
public class ToastUtil {

    public static void showToast(Context context, final String msg) {
        if (context == null || msg == null || msg.length() == 0) {
            return;
        }
        final Context app = context.getApplicationContext();
        Util.runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Shows a string resource; a number that is no string resource is shown as it is. */
    public static void showToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        String msg;
        try {
            msg = context.getString(resId);
        } catch (Resources.NotFoundException e) {
            msg = String.valueOf(resId);
        }
        showToast(context, msg);
    }
}
