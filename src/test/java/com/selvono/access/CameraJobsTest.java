/*
 * Exercises the camera-backed page functions end to end. Each test calls a bridge object got from
 * a Page, takes the intent that call starts and builds that screen with Robolectric. It then feeds
 * the screen a camera or scanner result and reads the JSON the page is called back with. Photo and
 * video use simulated capture results. The QR tests instead push synthetic preview frames through
 * the scanner's own camera, found by reflection. frame() draws a code into an NV21 buffer and
 * film() resends it until a condition holds.
 */
package com.selvono.access;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.net.Uri;
import android.provider.MediaStore;

import com.selvono.access.activity.AccessPictureActivity;
import com.selvono.access.js.CaptureFunc;
import com.selvono.access.js.QcodeFunc;
import com.selvono.access.js.VideoFunc;
import com.selvono.access.zxing.activity.CaptureActivity;
import com.selvono.xsimple.crm.formal.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selvono.app.main.Media;
import com.selvono.app.main.Session;
import com.selvono.app.other.SettingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    @Test
    public void photoAsksForTheCameraThenUploadsThePictureAndHandsThePageItsFieldsAndTheServersAnswer() throws Exception {
        Page page = new Page();
        CaptureFunc capture = page.bridge("capturefunc");
        // wDivisor is no number: the default thumbnail size stays
        capture.goPhoto("{\"sCallback\":\"done\",\"backType\":\"1\",\"wDivisor\":\"x\",\"uploadUrl\":"
                + "\"https://crm.example/crm-web/v1/attachments\"}");
        // The screen is built from this very intent, so its extras, such as the picture path used
        // below, reach it.
        Intent start = page.next();
        assertEquals(AccessPictureActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<AccessPictureActivity> screen = Robolectric.buildActivity(AccessPictureActivity.class, start).setup();
        // first use: the camera permission is asked for, granted, and the screen comes back
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.get().onRequestPermissionsResult(0x1004, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Pausing and resuming replays the return to the screen after the system prompt; the
        // screen must then stay open and launch the camera.
        screen.pause().resume();
        assertFalse(screen.get().isFinishing());
        Intent camera = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output location has to be a URI from the app's file provider, not a plain file path.
        assertEquals("com.selvono.xsimple.crm.formal.fileProvider", output.getAuthority());
        // the camera app writes the picture at the path the screen was given
        File photo = Page.picture(new File(start.getStringExtra("path")), Color.BLUE);
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(screen.get().isFinishing());

        // Besides the picture's name and encoded data, the answer must carry fId, used next to
        // look up the uploaded record.
        JSONObject answer = new JSONObject(page.callback("done", "fId"));
        assertEquals(photo.getName(), answer.getString("imgName"));
        assertTrue(answer.getString("imgData").length() > 0);
        assertTrue(answer.getString("fileUrl").contains("&sha="));
        // The stub server keeps each upload as a row; matching name and byte size show the whole
        // file was sent under its own name.
        JSONObject kept = stubserver.CrmServer.state().find("attachments", "fId", answer.getString("fId"));
        assertEquals(photo.getName(), kept.getString("name"));
        assertEquals(photo.length(), kept.getLong("size"));
    }

    @Test
    public void videoRecordsWithItsLimitHandsThePageTheFileAndOpensIt() throws Exception {
        Page page = new Page();
        // Written and added to the media list before recording, so the content URI returned later
        // resolves to this file's path and its 2048 bytes.
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "visit.mp4");
        Files.write(video.toPath(), new byte[2048]);
        Media.add(video, "Camera");
        VideoFunc videos = page.bridge("videofunc");
        // maxTime is no number: the default limit stands
        videos.goPhotograph("{\"sCallback\":\"done\",\"maxTime\":\"soon\"}");
        ActivityController<AccessPictureActivity> screen = Robolectric.buildActivity(AccessPictureActivity.class, page.next()).setup();
        Intent camera = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // Because maxTime could not be read as a number, the recorder gets a 60-second limit.
        assertEquals(60, camera.getIntExtra("android.intent.extra.durationLimit", 0));
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/1")));
        JSONObject answer = new JSONObject(page.callback("done", "videoPath"));
        assertEquals(video.getAbsolutePath(), answer.getString("videoPath"));
        assertEquals(2048, answer.getLong("videoSize"));

        // The recording's answer is passed straight back in, so its videoPath field is what gets
        // opened.
        videos.openVideo(answer.toString());
        Intent view = page.next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());

        // a video the media store can't tell about: the page still hears back, with no file
        page.web.loadUrl("about:blank");
        videos.goPhotograph("{\"sCallback\":\"done\"}");
        screen = Robolectric.buildActivity(AccessPictureActivity.class, page.next()).setup();
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nowhere/video/1")));
        // A URI the media list can't resolve still triggers the callback, with videoPath as an
        // empty string.
        assertEquals("", new JSONObject(page.callback("done", "videoPath")).getString("videoPath"));
    }

    /** A camera preview frame (NV21, the size the camera gives) showing text as a QR code, or nothing. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full luma plane followed by interleaved chroma at a quarter of that, so a
        // 640x480 preview needs 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, which keeps the frame grey; the luma plane is then overwritten
        // with a light 230 background.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 230);
        if (text != null) {
            // zxing scales the code, quiet zone included, to a 300x300 matrix.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Dark modules become luma 20, shifted 170 columns right and 90 rows down;
                        // module (0,0) lands at 90*width+170. The preview must be at least 470
                        // wide and 390 high.
                        frame[(y + 90) * size.width + x + 170] = 20;
                    }
                }
            }
        }
        return frame;
    }

    /** The camera keeps sending frames showing text (or nothing) until done holds or the tries run out. */
    private static boolean film(Camera camera, String text, int tries, java.util.function.BooleanSupplier done) throws Exception {
        // Built once and resent unchanged on every try.
        byte[] frame = frame(camera, text);
        return Session.until(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return done.getAsBoolean();
        }, tries);
    }

    private static Camera camera(CaptureActivity scanner) {
        // The scanner holds its camera in a private field, read by reflection so frames can be
        // pushed into it directly.
        return ReflectionHelpers.getField(scanner, "mCamera");
    }

    @Test
    public void qrCodeScanReadsAPreviewFrameAndHandsTheCodeToThePage() throws Exception {
        Page page = new Page();
        QcodeFunc qcode = page.bridge("qcodefunc");
        qcode.openQcode("{\"type\":1,\"sCallback\":\"scanned\",\"fCallback\":\"failed\"}");
        // The scanner is reached through AccessPictureActivity. The intent that screen starts is
        // kept so the scanner's result can be returned to it.
        AccessPictureActivity launcher = Robolectric.buildActivity(AccessPictureActivity.class, page.next()).setup().get();
        Intent start = shadowOf(launcher).getNextStartedActivity();
        ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class, start).setup();
        // The surface-created callbacks are run by hand with a null holder; after that the
        // scanner's camera must be previewing.
        shadowOf((SurfaceView) scanner.get().findViewById(R.id.capture_preview)).getFakeSurfaceHolder()
                .getCallbacks().forEach(c -> c.surfaceCreated(null));
        Camera camera = camera(scanner.get());
        assertTrue(shadowOf(camera).isPreviewing());
        // frames with no code in them are passed over
        assertFalse(film(camera, null, 100, () -> scanner.get().isFinishing()));
        // Decoding may need many frames, so up to 1500 tries are allowed; the scanner finishing is
        // the sign a code was read.
        assertTrue(film(camera, "CRM-2026-0042", 1500, () -> scanner.get().isFinishing()));
        scanner.pause();
        // Pausing the scanner has to release its camera.
        assertTrue(shadowOf(camera).isReleased());
        // The scanner's result code and data are handed to the launcher by hand, as the framework
        // would on return.
        shadowOf(launcher).receiveResult(start, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        assertEquals("CRM-2026-0042", new JSONObject(page.callback("scanned", "result")).getString("result"));
    }

    @Test
    public void continuousScanHandsOnEachNewCodeAndTakesANewPromptWhileOpen() throws Exception {
        Page page = new Page();
        QcodeFunc qcode = page.bridge("qcodefunc");
        // With type 2 the result field is shown as the scanner's prompt, and the scanner stays
        // open between codes.
        qcode.openQcode("{\"type\":2,\"result\":\"请扫第一件\",\"sCallback\":\"scanned\"}");
        AccessPictureActivity launcher = Robolectric.buildActivity(AccessPictureActivity.class, page.next()).setup().get();
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();
        TextView prompt = (TextView) scanner.findViewById(R.id.capture_desc);
        assertEquals("请扫第一件", prompt.getText().toString());
        Camera camera = camera(scanner);
        // The scanner doesn't finish in this mode, so the loop stops once the code shows in its
        // result view.
        film(camera, "BOX-1", 1500, () -> "BOX-1".equals(((TextView) scanner.findViewById(R.id.capture_result)).getText().toString()));
        assertEquals("BOX-1", new JSONObject(page.callback("scanned", "BOX-1")).getString("result"));
        // A second call while the scanner is open only changes its prompt; queued work is run
        // before the text is checked.
        qcode.openQcode("{\"type\":2,\"result\":\"请扫第二件\",\"sCallback\":\"scanned\"}");
        Session.settle(100);
        assertEquals("请扫第二件", prompt.getText().toString());
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void settingsQrLogInScansWithoutTheAlbumAndAsksToConfirm() throws Exception {
        new Page();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.qr_code_login_rl).performClick();
        AccessPictureActivity launcher = Robolectric.buildActivity(AccessPictureActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        Intent start = shadowOf(launcher).getNextStartedActivity();
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, start).setup().get();
        // Started from settings, the right action-bar button stays hidden.
        assertEquals(View.GONE, scanner.findViewById(R.id.actionbar_right_btn).getVisibility());
        Camera camera = camera(scanner);
        // Finishing signals that the log-in code was decoded.
        assertTrue(film(camera, "qr-login-7781", 1500, scanner::isFinishing));
        shadowOf(launcher).receiveResult(start, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // A decoded log-in code is answered with a confirmation dialog, not a page callback; its
        // message is compared exactly.
        assertEquals("扫描成功，确认登录网页版？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
