/*
 * Splash screen that opens LoginActivity after a 2 second delay, checks runtime permissions, and
 * clears the stored crash-log flag. The launch Runnable is posted in onCreate, then
 * goCheckPermissions either cancels it while the permission request is shown or restarts the
 * delay. onRequestPermissionsResult posts it again after a grant, or after the missing-permission
 * dialog is dismissed; onDestroy cancels any pending post.
 */
package com.selvono.app.other;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.selvono.AppContext;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.data.PreferenceUtils;
import com.selvono.utils.PermissionUtil;
import com.selvono.xsimple.crm.formal.R;

import java.util.List;

public class WelcomeActivity extends Activity {
    private Runnable mRunnable;
    private Handler mHandler = new Handler();

    private final int PERMISSION_REQUEST_CODE = 0x1001;
    private final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.LOCATION_HARDWARE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.REQUEST_INSTALL_PACKAGES,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        AppContext.getInstance().mRestartTag = true;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                PreferenceUtils.getInstance().getBoolean("isGudieShow", true);
                Intent intent = new Intent();
                intent.setClass(WelcomeActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_out);
            }
        };
        // This first post can be cancelled at once by goCheckPermissions when a permission request
        // is needed.
        mHandler.postDelayed(mRunnable, 2000);
        goCheckPermissions();
        PreferenceUtils.getInstance().remove("is_save_crash_log");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending launch, so a screen closed early never opens LoginActivity.
        mHandler.removeCallbacks(mRunnable);
    }

    private void goCheckPermissions() {
        // Only the denied subset decides whether to ask; the request itself asks for the whole
        // PERMISSIONS list.
        List<String> permissionsList = PermissionUtil.findDeniedPermission(this, PERMISSIONS);
        if (!permissionsList.isEmpty()) {//动态权限查询结果
            // 请求所有权限，被拒绝的权限将在权限申请回调方法中获取
            // the screen moves on once the prompt is answered
            mHandler.removeCallbacks(mRunnable);
            // With the Runnable cancelled, the app waits here until onRequestPermissionsResult
            // posts it again.
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_CODE);
        } else {
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 2000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; a grant posts the launch only for this screen's
        // request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSION_REQUEST_CODE) {
                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, 2000);
            }
        } else {
            try {
                // Anything else shows the missing-permission dialog, and closing it starts the 2
                // second delay; if the dialog cannot be shown, the catch starts the delay
                // directly.
                PermissionUtil.showMissingPermissionDialog(WelcomeActivity.this)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mHandler.postDelayed(mRunnable, 2000);
                            }
                        });
            } catch (Exception e) {
                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, 2000);
                e.printStackTrace();
            }
        }
    }


}
