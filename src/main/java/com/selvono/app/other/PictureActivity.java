/*
 * Displays one image given by a file path, and lets the caller treat the header's right button as
 * a delete request. The isture extra, which defaults to true, picks the source. True decodes a
 * local file through BitmapUtil with bounds of 480 by 600. False loads the path through the shared
 * ImageLoader with a placeholder drawable and clears the title. An empty or missing filepath
 * leaves the view blank.
 */
package com.selvono.app.other;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.selvono.AppContext;
import com.selvono.access.util.BitmapUtil;
import com.selvono.widget.photoview.PhotoView;
import com.selvono.xsimple.crm.formal.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PictureActivity extends BaseActivity {

    /**
     * Set only by the right header button, so the caller can tell a delete press from a plain
     * back, which leaves RESULT_CANCELED (0).
     */
    public static final int RESULT_CODE = 1;

    private PhotoView mImageview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        mImageview = (PhotoView) findViewById(R.id.imageView);
        initTopBarAll(R.id.picture_actionbar, getResources().getString(R.string.picture), "删除", new com.selvono.widget.HeaderView.OnRightClickListenner() {
            @Override
            public void onClick() {
                setResult(RESULT_CODE);
                finish();
            }
        });
        Intent intent = getIntent();
        String filepath = intent.getStringExtra("filepath");
        Boolean isture = intent.getBooleanExtra("isture", true);
        if (isture) {
            if (!TextUtils.isEmpty(filepath)) {
                Bitmap bitmap = BitmapUtil.decodeThumbBitmapForFile(filepath, 480, 600);
                mImageview.setImageBitmap(bitmap);
            }
        } else {
            if (!TextUtils.isEmpty(filepath)) {
                refreshTitle("");
                ImageLoader.getInstance().displayImage(filepath, mImageview,
                        AppContext.getInstance().getAllOptions(R.drawable.ic_list_man));
            }
        }

    }

}
