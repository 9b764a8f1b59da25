package com.selvono.access.zxing.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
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

import java.io.IOException;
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
 * The back camera's preview is shown and its frames (NV21) are decoded with zxing, one at a time on
 * a worker thread; an image picked in the album is decoded the same way.
 */
public class CaptureActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback,
        Camera.PreviewCallback {

    private static final int REQUEST_PICK_IMAGE = 1;
    /** Longest side an image is reduced to before decoding. */
    private static final int DECODE_SIDE = 1200;

    private int mType;
    private TextView mDescView;
    private TextView mResultView;
    private boolean mDecoding;
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private boolean mHasSurface;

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
        mHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        mHolder.addCallback(this);
        showDesc(getIntent().getStringExtra("value"));

        if (mType == 2) {
            AccessInstance.isShowScan = true;
            IntentFilter filter = new IntentFilter(PubConstant.REFRESH_SCAN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mReceiver, filter);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // null when the device has no back camera
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            Toast.makeText(this, R.string.capture_no_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        mCamera.setPreviewCallback(this);
        if (mHasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    /** A preview frame; skipped while the one before is still being decoded. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (mDecoding) {
            return;
        }
        mDecoding = true;
        final Camera.Size size = camera.getParameters().getPreviewSize();
        new Thread() {
            @Override
            public void run() {
                deliver(decode(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                        size.width, size.height, false)), false);
            }
        }.start();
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
                String code = null;
                if (bitmap != null) {
                    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    code = decode(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
                    bitmap.recycle();
                }
                deliver(code, true);
            }
        }.start();
    }

    /** Hands a decoded code to the UI thread; a frame without one says nothing, a picture does. */
    private void deliver(final String code, final boolean fromAlbum) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDecoding = false;
                if (!isFinishing() && (code != null || fromAlbum)) {
                    onDecoded(code);
                }
            }
        });
    }

    private void onDecoded(String code) {
        if (code == null) {
            Toast.makeText(this, R.string.capture_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mType == 2) {
            // the camera still sees the code just read: it is handed on once
            if (code.equals(mResultView.getText().toString())) {
                return;
            }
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
     * Finds a QR or bar code in the picture.
     *
     * @return its text, or null when there is none
     */
    private static String decode(LuminanceSource source) {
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
