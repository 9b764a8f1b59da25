/*
 * Two independent runtime-permission helpers. One filters a list down to the permissions the app
 * still lacks. The other tells the user and offers the app's system settings page, where
 * permissions can be granted by hand.
 */
package com.selvono.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission helpers.
 */
public class PermissionUtil {

    /** The permissions of the list not granted yet. */
    public static List<String> findDeniedPermission(Activity activity, String[] permissions) {
        // The result keeps the input order. An empty array gives an empty list, not null.
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /** Explains that permissions are missing and offers the app's system settings page. */
    public static AlertDialog showMissingPermissionDialog(final Activity activity) {
        // The dialog is already showing when it is returned, so the caller can keep it and dismiss
        // it later.
        return new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("当前应用缺少必要权限，部分功能无法使用。\n请点击“设置”-“权限”打开所需权限。")
                .setNegativeButton("取消", null)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI opens this app's details page instead of the general
                        // settings list.
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
