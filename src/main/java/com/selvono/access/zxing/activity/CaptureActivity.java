package com.selvono.access.zxing.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.selvono.access.AccessInstance;
import com.selvono.access.util.BitmapUtil;
import com.selvono.utils.CamearBitmapUtil;
import com.selvono.utils.PubConstant;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.crm.formal.R;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR / bar code scan screen.
 * Extra "type" 1: one scan; the code goes back as result extra "result" (RESULT_OK).
 * Extra "type" 2: continuous scan; every code goes to the AccessInstance callback and the screen
 * stays, showing "value" as its prompt, which a PubConstant.REFRESH_SCAN broadcast (extra "value")
 * replaces. While it is open AccessInstance.isShowScan is true.
 * "centerTxt" sets the title, "rightTxt" the label of the album button, which "isShowRight"
 * false hides.
 * Codes are decoded with zxing from an image picked in the album. The camera preview is a plain
 * stand-in, as there is no camera here: its frames are the image file named by the System
 * property "capture.image" (read each time the screen comes to the front), if a run sets one.
 */
public class CaptureActivity extends Activity implements View.OnClickListener {

    /** Property a run sets to an image file the stand-in camera "sees". */
    private static final String CAMERA_IMAGE_PROPERTY = "capture.image";
    private static final int REQUEST_PICK_IMAGE = 1;
    /** Longest side an image is reduced to before decoding. */
    private static final int DECODE_SIDE = 1200;

    private int mType;
    private TextView mDescView;
    private TextView mResultView;
    private boolean mDecoding;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showDesc(intent.getStringExtra("value"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.as_activity_capture);
        mType = getIntent().getIntExtra("type", 1);

        ActionBar bar = (ActionBar) findViewById(R.id.capture_actionbar);
        String title = getIntent().getStringExtra("centerTxt");
        bar.setTitle(TextUtils.isEmpty(title) ? getString(R.string.capture_title) : title);
        bar.setLeftListenner(this);
        if (getIntent().getBooleanExtra("isShowRight", true)) {
            String right = getIntent().getStringExtra("rightTxt");
            bar.setRightTxt(TextUtils.isEmpty(right) ? getString(R.string.capture_album) : right);
            bar.setRightListenner(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickImage();
                }
            });
        } else {
            bar.hideRightBtn();
        }
        mDescView = (TextView) findViewById(R.id.capture_desc);
        mResultView = (TextView) findViewById(R.id.capture_result);
        showDesc(getIntent().getStringExtra("value"));

        if (mType == 2) {
            AccessInstance.isShowScan = true;
            IntentFilter filter = new IntentFilter(PubConstant.REFRESH_SCAN);
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mReceiver, filter);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String cameraImage = System.getProperty(CAMERA_IMAGE_PROPERTY);
        if (!TextUtils.isEmpty(cameraImage)) {
            decodeInBackground(Uri.fromFile(new File(cameraImage)));
        }
    }

    @Override
    protected void onDestroy() {
        if (mType == 2) {
            AccessInstance.isShowScan = false;
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    /** The back button of the title bar. */
    @Override
    public void onClick(View v) {
        finish();
    }

    private void showDesc(String desc) {
        mDescView.setText(desc);
        mDescView.setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.capture_album)), REQUEST_PICK_IMAGE);
        } catch (Exception e) {
            Toast.makeText(this, R.string.capture_no_album, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            decodeInBackground(data.getData());
        }
    }

    /** Finds a code in the image, read through a path (see CamearBitmapUtil) at most DECODE_SIDE a side. */
    private void decodeInBackground(final Uri image) {
        if (mDecoding) {
            return;
        }
        mDecoding = true;
        new Thread() {
            @Override
            public void run() {
                String path = CamearBitmapUtil.getPath(CaptureActivity.this, image);
                Bitmap bitmap = BitmapUtil.compressBySize(path, DECODE_SIDE, DECODE_SIDE);
                final String code = bitmap == null ? null : decode(bitmap);
                if (bitmap != null) {
                    bitmap.recycle();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDecoding = false;
                        if (!isFinishing()) {
                            onDecoded(code);
                        }
                    }
                });
            }
        }.start();
    }

    private void onDecoded(String code) {
        if (code == null) {
            Toast.makeText(this, R.string.capture_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mType == 2) {
            mResultView.setText(code);
            AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(this).getAccessCallBack();
            if (callBack != null) {
                callBack.success(code);
            }
        } else {
            Intent result = new Intent();
            result.putExtra("result", code);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * Finds a QR or bar code in the bitmap.
     *
     * @return its text, or null when there is none
     */
    private static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            // try the other binarizer, which copes better with some prints
        }
        try {
            return reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
