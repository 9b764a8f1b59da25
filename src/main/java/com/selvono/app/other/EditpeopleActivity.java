/*
 * Profile screen that shows the signed-in user's fields from AppContext and lets the user change
 * the phone, email and avatar. Phone and email are edited in EditpeopleActivity_next; the returned
 * value is written to the view and back into AppContext. The avatar comes from the camera or the
 * gallery and is cropped to 150×150. modicon then uploads the image, stores the new icon path,
 * drops the cached copy and redisplays the avatar. After a successful upload it calls
 * changeIcon_crm. All results arrive in onActivityResult, keyed by request code.
 */
package com.selvono.app.other;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.access.util.BitmapUtil;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.CamearBitmapUtil;
import com.selvono.widget.CircleImageView;
import com.selvono.widget.SelectPicDialog;
import com.selvono.xsimple.crm.formal.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditpeopleActivity extends BaseActivity implements
        android.view.View.OnClickListener {
    private Context mContext;
    private TextView edit_name, edit_phone, edit_emil, edit_post, edit_dept, edit_superior;
    private String id;
    private CircleImageView edit_icon;

    /**
     * These request codes must differ from 1, 2, 3, 101 and 102, because onActivityResult checks
     * request codes in order and the first match wins.
     */
    private int REQUEST_CODE_PHONE = 11;
    private int REQUEST_CODE_EMALL = 22;

    private SelectPicDialog mSelectPicDialog;
    private static final int IMAGE_REQUEST_CODE = 101;// 本地相册
    private static final int SELECT_PIC_KITKAT = 102; // 4.4照片
    /**
     * Target file for camera shots, passed as EXTRA_OUTPUT; the camera listener deletes and
     * recreates it before each capture.
     */
    private File newFile;
    private Bitmap mBitmap;
    /**
     * A fixed prefix plus the stored icon path. When the path is empty it equals the bare prefix,
     * which onResponse treats as having no icon.
     */
    private String iconUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_edit_people);
        intview();
        indata();

    }


    private void indata() {

        // This id is passed to EditpeopleActivity_next and sent with the avatar upload.
        id = AppContext.getInstance().getUserId_2();
        edit_name.setText(AppContext.getInstance().getUserName());
        edit_phone.setText(AppContext.getInstance().getUserPhone());
        edit_emil.setText(AppContext.getInstance().getUserEmail());
        edit_post.setText(AppContext.getInstance().getUserCRM_post());
        edit_dept.setText(AppContext.getInstance().getUserCRM_dept());
        edit_superior.setText(AppContext.getInstance().getUserCRM_superior());
        iconUrl = "https://crm.example/mxm/" + AppContext.getInstance().getUserIconImage();

    }

    private void intview() {
        initTopBarLeftAndTitle(R.id.edit_me_actionbar,  this.getString(R.string.user_info_title));
        edit_icon = (CircleImageView) findViewById(R.id.edit_icon);
        // Turned on so modicon can copy the rendered avatar. modicon turns it off at the end, so
        // later uploads in the same screen may get a null cache and use mBitmap.
        edit_icon.setDrawingCacheEnabled(true);
        edit_name = (TextView) findViewById(R.id.edit_name_crm);
        edit_phone = (TextView) findViewById(R.id.edit_phone_crm);
        edit_emil = (TextView) findViewById(R.id.edit_emil_crm);

        edit_post = (TextView) findViewById(R.id.edit_post_crm);
        edit_dept = (TextView) findViewById(R.id.edit_dept_crm);
        edit_superior = (TextView) findViewById(R.id.edit_superior_crm);

        findViewById(R.id.layout_edit_icon).setOnClickListener(this);
        findViewById(R.id.layout_edit_phone).setOnClickListener(this);
        findViewById(R.id.layout_edit_email).setOnClickListener(this);
        newFile = new File(FilePathUtils.getInstance().getDefaultImagePath(),
                "new.png");
    }

    @Override
    public void onClick(View v) {
        if (R.id.layout_edit_icon == v.getId()) {
            mSelectPicDialog = new SelectPicDialog(mContext,
                    listener);
            mSelectPicDialog.show();
        } else if (R.id.layout_edit_phone == v.getId()) {
            // Passes the current text as "edit_data". The result is accepted only if its result
            // code equals EditpeopleActivity_next.RESULT_CODE_PHONE.
            Intent intent = new Intent(mContext, EditpeopleActivity_next.class);
            intent.putExtra("id", id);
            intent.putExtra("edit_data", edit_phone.getText().toString());
            intent.putExtra("title", getString(R.string.info_phone));
            this.startActivityForResult(intent, REQUEST_CODE_PHONE);
        } else if (R.id.layout_edit_email == v.getId()) {
            Intent intent = new Intent(mContext, EditpeopleActivity_next.class);
            intent.putExtra("id", id);
            intent.putExtra("edit_data", edit_emil.getText().toString());
            intent.putExtra("title",getString(R.string.info_email));
            this.startActivityForResult(intent, REQUEST_CODE_EMALL);
        }
    }

    /**
     * The phone, email and gallery codes are handled whatever the result code; codes 1, 2 and 3
     * are handled only when the result is RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PHONE) {
            if (resultCode == EditpeopleActivity_next.RESULT_CODE_PHONE) {
                // Expects the returned Intent to carry the new value as the "data" string extra.
                String data_ok = data.getExtras().getString("data");
                edit_phone.setText(data_ok);
                AppContext.getInstance().setUserPhone(data_ok);
            }
        } else if (requestCode == REQUEST_CODE_EMALL) {
            if (resultCode == EditpeopleActivity_next.RESULT_CODE_EMALL) {
                String data_ok = data.getExtras().getString("data");
                edit_emil.setText(data_ok);
                AppContext.getInstance().setUserEmail(data_ok);
            }
        } else if (requestCode == IMAGE_REQUEST_CODE) {
            // Gallery result before KitKat: the content Uri is turned into a file path with
            // getRealPathFromURI.
            if (resultCode == RESULT_OK) {
                // 从数据拿到图片路径
                String imgPath = CamearBitmapUtil.getRealPathFromURI(mContext,
                        data.getData());
                Uri imageUri = Uri.fromFile(new File(imgPath));
                startPhotoZoom(imageUri, 150);
            }
        } else if (requestCode == SELECT_PIC_KITKAT) {
            if (resultCode == RESULT_OK) {
                // 从数据拿到图片路径
                String imgPath = CamearBitmapUtil.getPath(mContext, data.getData());
                Uri imageUri = Uri.fromFile(new File(imgPath));
                startPhotoZoom(imageUri, 150);
            }
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The camera wrote to newFile through EXTRA_OUTPUT, so the file is cropped and the
                // returned Intent is not read.
                case 1:
                    try {
                        Uri imageUri = Uri.fromFile(newFile);
                        startPhotoZoom(imageUri, 150);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
                // Crop result. Because startPhotoZoom sets return-data, the cropped bitmap arrives
                // as the "data" parcelable extra, is shown at once and then uploaded.
                case 2:
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            mBitmap = bundle.getParcelable("data");
                            edit_icon.setImageBitmap(mBitmap);
                            modicon();
                        }
                    }
                    break;
                // Reads the MediaStore DATA column to get a file path. With a null Uri it uses a
                // fixed image file in external storage. Either way it goes on to cropping and then
                // falls into default.
                case 3:
                    Uri uri = data.getData();
                    try {
                        if (uri != null) {
                            String[] proj = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(uri,proj, null, null, null);
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            String inmageUrl = cursor.getString(column_index);
                            cursor.close();
                            Uri imageUri = Uri.fromFile(new File(inmageUrl));
                            startPhotoZoom(imageUri, 150);
                        } else {
                            final String ImagePath = Environment
                                    .getExternalStorageDirectory().getPath()
                                    + "/rjbank.jpg";
                            Uri imageUri = Uri.fromFile(new File(ImagePath));
                            startPhotoZoom(imageUri, 150);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Asks the system crop activity for a square crop of size×size (150×150 here) returned inline.
     * The result comes back with request code 2.
     */
    private void startPhotoZoom(Uri uri, int size) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("return-data", true);

        startActivityForResult(intent, 2);
    }

    private void modicon() {
        Bitmap sbmp = null;
        // Takes a copy of the first non-null drawing cache. Without a cache, sbmp stays null and
        // the check below replaces it with mBitmap.
        for (int i = 0; i < 3; i++) {
            if (edit_icon.getDrawingCache() != null) {
                sbmp = Bitmap.createBitmap(edit_icon.getDrawingCache());
                break;
            }
        }
        if (edit_icon.getDrawingCache() == null) {
            sbmp = mBitmap;
        }
        Map<String, String> postData = new HashMap<String, String>();
        postData.put(RequestConfig.UpdateEmpInfo.id.toString(), id);
        postData.put(RequestConfig.UpdateEmpInfo.imageAddress.toString(), BitmapUtil.bitmapToString(sbmp, 100));
        // Turned off only after the bitmap has been encoded, so the copy above is already in
        // postData.
        edit_icon.setDrawingCacheEnabled(false);

        OkRequest request = OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.post);
        request.setUrl(RequestConfig.UpdateEmpInfo.url.getValue());
        request.setParams(postData);
        request.setShowLoading(true);
        request.execute(new NetCallbckListenner() {

            @Override
            public void onResponse(JSONObject jsonObject) {

                // Only a "detail" field updates the stored path and iconUrl and sets result 1002
                // for the caller. Without it, iconUrl keeps its previous value (the user's avatar).
                try {
                    if (null != jsonObject && jsonObject.has("detail")) {
                        String path = jsonObject.optString("detail");
                        AppContext.getInstance().setUserIconImage(path);
                        iconUrl = "https://crm.example/mxm/" + path;
                        EditpeopleActivity.this.setResult(1002);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // ImageLoader keys its memory and disk caches by URL. Dropping both entries makes
                // the display below fetch the image again instead of showing the old one. Without
                // "detail", the entries for the old URL are the ones removed.
                MemoryCacheUtils.removeFromCache(iconUrl, ImageLoader.getInstance().getMemoryCache());
                DiskCacheUtils.removeFromCache(iconUrl, ImageLoader.getInstance().getDiskCache());
                // The bare prefix means no stored path, so a built-in drawable is shown instead of
                // loading a URL.
                if ("https://crm.example/mxm/".equalsIgnoreCase(iconUrl)) {
                    edit_icon.setImageResource(R.drawable.ic_app_load);
                } else {
                    ImageLoader.getInstance().displayImage(iconUrl, edit_icon, AppContext.getInstance().getOptions(R.drawable.ic_home_left_user_default));
                }
                // Runs on every successful response, with or without "detail".
                changeIcon_crm();
            }

            @Override
            public void onError(String errorMessage) {
                // Only logged; the view keeps the cropped bitmap set before the upload.
                Log.e("修改头像", errorMessage);

            }
        });
    }



    /**
     * Listener for both options in SelectPicDialog. Camera uses request 1 and writes to newFile.
     * The gallery picks JPEG images with request 102 from KitKat on and 101 before that, matching
     * the two branches in onActivityResult. The dialog is dismissed after either choice.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pop_choose_carme_txt:
                    try {
                        // Deleting and recreating gives the camera an empty file to write into. An
                        // IOException is only printed, and the capture is still started.
                        if (newFile.exists()) {
                            newFile.delete();
                        }
                        newFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra("autofocus", true);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(newFile));
                    startActivityForResult(intent, 1);
                    break;
                case R.id.pop_choose_library_txt:
                // 打开本地相册   SDK大于等于19为4.4，更改相册调用
                Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
                getImage.addCategory(Intent.CATEGORY_OPENABLE);
                getImage.setType("image/jpeg");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    startActivityForResult(getImage,
                            SELECT_PIC_KITKAT);
                } else {
                    startActivityForResult(getImage,
                            IMAGE_REQUEST_CODE);
                }
                break;
            }
            if (mSelectPicDialog != null && mSelectPicDialog.isShowing()) {
                mSelectPicDialog.dismiss();
            }
        }
    };

    /**
     * Sends a PUT with an empty JSON object to the staff record for the user's CRM id. The
     * response and any error are only logged.
     */
    public void  changeIcon_crm(){
        JSONObject badyObject = new JSONObject();
        Map<String, String> headers = new HashMap<>();
        headers.put("content-Type", "application/json");
        String urls = "https://crm.example/crm-web/";
        String url = urls + "v1/staffs/" + AppContext.getInstance().getUserCRM_id();

        OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.put).setUrl(url).setHeaders(headers).setContent(badyObject.toString()).execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.e("修改头像_crm", jsonObject.toString());

            }
            @Override
            public void onError(String errorMessage) {
                Log.e("修改头像_crm", errorMessage);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
