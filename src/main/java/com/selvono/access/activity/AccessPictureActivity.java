/*
 * Checks the camera permission, then starts one capture flow chosen by the "type" extra. "1" takes
 * a photo into the given path, "2" records a video, "3" scans a code and expects a result, and "4"
 * opens the scanner without expecting one. Results for types 1 to 3 go to the AccessInstance
 * callback as success or error, and the screen always finishes after onActivityResult. If
 * permission must be asked first, the same launch is repeated in onRequestPermissionsResult.
 * isFinish closes the screen on its second resume, which ends it when type 4's scanner returns
 * with no result.
 */
package com.selvono.access.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;

import com.selvono.access.AccessInstance;
import com.selvono.access.util.BitmapUtil;
import com.selvono.access.zxing.activity.CaptureActivity;
import com.selvono.app.other.BaseActivity;
import com.selvono.utils.PermissionUtil;

import java.io.File;

public class AccessPictureActivity extends BaseActivity {

    private Context mContext;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the three flows apart by
     * these values.
     */
    private static final int MEDIA_PHOTO_CALLBACK = 1001;
    private static final int REQUEST_CODE_TAKE_VIDEO = 1002;
    private static final int REQUEST_CODE_TAKE_SCAN = 1003;
    private String type;
    /**
     * Preferences key holding the photo path. It is written just before the camera starts and read
     * back when the result arrives.
     */
    private static final String SAVE_IMAGE_PATH = "temp_image";
    private SharedPreferences mPreferences;
    private final int PERMISSION_REQUEST_CODE = 0x1004;

    private final String[] PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * Set by the first onResume, so a later resume, such as coming back from a screen that returns
     * no result, closes this one.
     */
    private boolean isFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        type = getIntent().getStringExtra("type");
        goCheckPermissions(type);
    }

    private void goCheckPermissions(String type) {
        // With any permission still denied, nothing starts here; the launch waits for
        // onRequestPermissionsResult.
        if (!PermissionUtil.findDeniedPermission(AccessPictureActivity.this, PERMISSIONS).isEmpty()) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_CODE);
        } else {
            if ("1".equals(type)) {
                String path = getIntent().getStringExtra("path");//指定的图片拍照路径
                // mPreferences is only set in this branch, and only this branch starts the photo
                // request whose result reads it.
                mPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("autofocus", true);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoUri(path));
                startActivityForResult(intent, MEDIA_PHOTO_CALLBACK);
            } else if ("2".equals(type)) {
                long size = getIntent().getLongExtra("size", 0);
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Quality 0 asks the camera app for low-quality video.
                intent.putExtra("android.intent.extra.videoQuality", 0);
                if (size != 0) {
                    // A non-zero "size" extra only turns on a 60-second recording limit; its value
                    // is not otherwise used.
                    intent.putExtra("android.intent.extra.durationLimit", 60);
                }
                startActivityForResult(intent, REQUEST_CODE_TAKE_VIDEO);
            } else if ("3".equals(type)) {
                Intent intent = new Intent(mContext, CaptureActivity.class);
                intent.putExtra("type", 1);
                if (getIntent().hasExtra("isShowRight")) {
                    boolean isShowRight = getIntent().getBooleanExtra("isShowRight", false);
                    intent.putExtra("isShowRight", isShowRight);
                }
                startActivityForResult(intent, REQUEST_CODE_TAKE_SCAN);
            } else if ("4".equals(type)) {
                Intent intent = new Intent(mContext, CaptureActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("value", getIntent().getStringExtra("value"));
                intent.putExtra("centerTxt", getIntent().getStringExtra("centerTxt"));
                intent.putExtra("rightTxt", getIntent().getStringExtra("rightTxt"));
                // Started without a result request, so no callback fires for this type, and the
                // resume that follows its return closes this screen.
                startActivity(intent);
            }
        }
    }

    /**
     * 获取拍照存储Uri，Android 7.0以上生成存储图片的FileProvider
     */
    private Uri getPhotoUri(String path) {
        // commit writes synchronously, so the path is stored before the camera app is launched.
        mPreferences.edit().putString(SAVE_IMAGE_PATH, path).commit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", new File(path));
        } else {
            return Uri.fromFile(new File(path));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(mContext).getAccessCallBack();
        try {
            if (requestCode == MEDIA_PHOTO_CALLBACK) {
                if (resultCode == RESULT_OK) {
                    String path = mPreferences.getString(SAVE_IMAGE_PATH, "");//原图的地址
                    // The stored path is passed to BitmapUtil before it is reported to the
                    // callback.
                    BitmapUtil.saveMobileMatrixImage(path);
                    if (callBack != null) {
                        callBack.success(path);
                    }

                } else {
                    if (callBack != null) {
                        callBack.error("");
                    }
                }
            } else if (requestCode == REQUEST_CODE_TAKE_VIDEO) {
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    String sVideoPath = "";
                    // The capture Uri is resolved to a file path through its DATA column. If the
                    // cursor is null or has no row, the path stays "" and is still reported as
                    // success.
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToNext()) {
                        sVideoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));//视频路径
                    }
                    if (callBack != null) {
                        callBack.success(sVideoPath);
                    }

                } else {
                    if (callBack != null) {
                        callBack.error("");
                    }
                }
            } else if (requestCode == REQUEST_CODE_TAKE_SCAN) {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // The scanner returns its text in the "result" extra.
                    String code = bundle.getString("result");
                    if (callBack != null) {
                        callBack.success(code);
                    }

                } else {
                    if (callBack != null) {
                        callBack.error("");
                    }
                }
            }
        } catch (Exception e) {
            // An exception, such as from null result data, is only printed. If it happens before
            // the callback is called, no success or error is sent.
            e.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after creation only arms the flag; any later resume closes the screen.
        if (isFinish) {
            finish();
        }
        isFinish = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The resume that follows the permission dialog must not close this screen.
        isFinish = false;
        // Only the first grant result is checked, which is enough because a single permission is
        // requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSION_REQUEST_CODE) {
                if ("1".equals(type)) {
                    String path = getIntent().getStringExtra("path");//指定的图片拍照路径
                    mPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra("autofocus", true);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoUri(path));
                    startActivityForResult(intent, MEDIA_PHOTO_CALLBACK);
                } else if ("2".equals(type)) {
                    long size = getIntent().getLongExtra("size", 0);
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra("android.intent.extra.videoQuality", 0);
                    if (size != 0) {
                        intent.putExtra("android.intent.extra.durationLimit", 60);
                    }
                    startActivityForResult(intent, REQUEST_CODE_TAKE_VIDEO);
                } else if ("3".equals(type)) {
                    Intent intent = new Intent(mContext, CaptureActivity.class);
                    intent.putExtra("type", 1);
                    if (getIntent().hasExtra("isShowRight")) {
                        boolean isShowRight = getIntent().getBooleanExtra("isShowRight", false);
                        intent.putExtra("isShowRight", isShowRight);
                    }
                    startActivityForResult(intent, REQUEST_CODE_TAKE_SCAN);
                } else if ("4".equals(type)) {
                    Intent intent = new Intent(mContext, CaptureActivity.class);
                    intent.putExtra("type", 2);
                    intent.putExtra("value", getIntent().getStringExtra("value"));
                    intent.putExtra("centerTxt", getIntent().getStringExtra("centerTxt"));
                    intent.putExtra("rightTxt", getIntent().getStringExtra("rightTxt"));
                    startActivity(intent);
                }
            }
        } else {
            try {
                // On denial the missing-permission dialog is shown, and the screen is not finished
                // here.
                PermissionUtil.showMissingPermissionDialog(AccessPictureActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
