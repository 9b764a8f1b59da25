/*
 * Drives the sign-in flow under Robolectric against the stub CRM server. open() logs in, sets the
 * simulated device position, starts the sign_in function and waits for the location screen to name
 * the place. nearby() opens the customer panel and reads its list. photo() plays the camera app by
 * writing a real PNG at the path the screen asked for, and signed() waits for the one record the
 * server stores. nearby() and photo() use the screen field that open() sets, so every test calls
 * open() first (or builds the screen itself).
 */
package com.selvono.app.maps;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.selvono.access.activity.AccessPictureActivity;
import com.selvono.app.StartTest;
import com.selvono.app.main.Session;
import com.selvono.app.main.presenter.BasePresenter;
import com.selvono.app.other.LocationActivity;
import com.selvono.app.other.PictureActivity;
import com.selvono.entity.ModuleFunc;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.CrmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in (function sign_in): the fix, the place, nearby customers, a photo, the server's record. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Kept so a test can drive the screen through pause, stop and destroy and then check what
     * teardown removes from the map.
     */
    private ActivityController<LocationActivity> controller;
    private LocationActivity screen;

    /** zhangsan signs in by the 腾讯大厦 place; the screen once it has a fix and the place's name. */
    private void open() throws Exception {
        // The activity returned here is the one the sign_in function is launched from.
        Activity main = Session.logIn("zhangsan", "123456");
        Maps.page();
        // The device is placed at 22.543436, 113.929536 before the screen starts, so the screen's
        // first fix lands there.
        Maps.device(22.543436, 113.929536);
        ModuleFunc f = new ModuleFunc();
        f.setKey("sign_in");
        // Clears intents left over from log-in, so StartTest.nextScreen(main) below returns the
        // one started by onClickFunction.
        shadowOf(main).clearNextStartedActivities();
        new BasePresenter().onClickFunction(main, f, BasePresenter.FUNCTIONTYPE.main);
        // Replays the intent the presenter started into a real LocationActivity; setup() runs it
        // through create, start and resume.
        controller = Robolectric.buildActivity(LocationActivity.class, StartTest.nextScreen(main)).setup();
        screen = controller.get();
        // The place title fills in after the fix arrives, so the test polls for it instead of
        // reading it at once.
        assertTrue(Session.until(() -> text(R.id.text_loaction_title).equals("腾讯大厦")));
        assertEquals("广东省深圳市南山区科技中一路腾讯大厦", text(R.id.text_loaction));
        // The button that opens the sign-in panel is visible only once a fix exists;
        // aFailedFixOffersNoSignIn checks that it stays GONE otherwise.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.go_sign_lacation).getVisibility());
    }

    /**
     * Casts the view to TextView, so an id that names another kind of view fails with
     * ClassCastException.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the panel; the nearby customers it lists. */
    private List<String> nearby() throws Exception {
        // Opening the panel loads the customers. The list's adapter stays null until they arrive,
        // which is why the next step waits on it.
        screen.findViewById(R.id.go_sign_lacation).performClick();
        ListView list = (ListView) screen.findViewById(R.id.location_data_list);
        assertTrue(Session.until(() -> list.getAdapter() != null));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a JSONObject; optString yields "" for a missing title rather
            // than throwing.
            out.add(((JSONObject) list.getAdapter().getItem(i)).optString("title"));
        }
        return out;
    }

    /** Takes a photo through the camera screen: the camera app writes a picture where it was asked to. */
    private File photo() throws Exception {
        // Camera permission and mounted storage are set before the tap, since the photo flow this
        // helper drives relies on both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.findViewById(R.id.go_picture_location).performClick();
        // The location screen starts AccessPictureActivity; that intent's "path" extra is where
        // the picture must be written.
        Intent start = shadowOf(screen).getNextStartedActivity();
        // Clears the queue, so later checks see only intents started after this point.
        shadowOf(screen).clearNextStartedActivities();
        Activity camera = Robolectric.buildActivity(AccessPictureActivity.class, start).setup().get();
        // The picture screen in turn asks the system camera for a result; the test plays that
        // camera app itself.
        ShadowActivity.IntentForResult shot = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        File file = new File(start.getStringExtra("path"));
        // A 64×48 solid image saved as PNG gives a real, non-empty file; its length is later
        // compared with the server's upload size.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns RESULT_OK with null data, so the screens must find the picture by the path they
        // chose, not through the result intent.
        shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertTrue(Session.until(() -> screen.findViewById(R.id.picture_location).getVisibility() == View.VISIBLE));
        return file;
    }

    private JSONObject signed() throws Exception {
        // Waits for exactly one stored record; none, or a second sign-in, keeps the wait from
        // succeeding.
        assertTrue(Session.until(() -> CrmServer.state().table("staffSigns").length() == 1));
        return CrmServer.state().table("staffSigns").getJSONObject(0);
    }

    @Test
    public void withoutAPhotoTheSignInKeepsThePointAndTheChosenCustomerAndOpensTheRecord() throws Exception {
        open();
        assertEquals(List.of("示例客户A", "示例客户B", "示例客户C"), nearby());
        ListView list = (ListView) screen.findViewById(R.id.location_data_list);
        // Position 2 picks the third listed customer, the one whose id 9003 the record must carry.
        list.performItemClick(null, 2, 2);
        screen.findViewById(R.id.sign_loaction_button).performClick();

        JSONObject sign = signed();
        assertEquals("zhangsan", sign.getString("login"));
        assertEquals("9003", sign.getString("customerId"));
        // With no photo, the record's picFileId is the empty string rather than absent.
        assertEquals("", sign.getString("picFileId"));
        assertEquals("广东省", sign.getString("province"));
        assertEquals("深圳市", sign.getString("city"));
        // 22.5404 is about 0.003 away from the device's 22.5434, far outside the 2e-4 tolerance,
        // so the stored point is not the raw device fix.
        assertEquals(22.5404, Double.parseDouble(sign.getString("latitude")), 2e-4);
        assertEquals(113.9344, Double.parseDouble(sign.getString("longitude")), 2e-4);
        assertTrue(Session.until(() -> screen.getString(R.string.sign_in_success).equals(ShadowToast.getTextOfLatestToast())));
        // After success, the next screen is the web page at Maps.page() plus the "#/signRecord"
        // route.
        assertEquals(Maps.page() + "#/signRecord", StartTest.nextScreen(screen).getStringExtra("htmlPath"));
        assertEquals(View.GONE, screen.findViewById(R.id.layout_sign).getVisibility());
        MapView map = (MapView) screen.findViewById(R.id.map_location);
        assertFalse(Maps.markers(map).isEmpty());
        // Destroying the screen must remove the markers that were present just before.
        controller.pause().stop().destroy();
        assertTrue(Maps.markers(map).isEmpty());
    }

    @Test
    public void aFailedFixOffersNoSignIn() throws Exception {
        // No open() here: only the log-in, then location permission is denied, so the fix fails.
        Session.logIn("zhangsan", "123456");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Built without an intent; the failure path needs no arguments from a presenter.
        screen = Robolectric.buildActivity(LocationActivity.class).setup().get();
        assertTrue(Session.until(() -> screen.getString(R.string.location_error).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, screen.findViewById(R.id.go_sign_lacation).getVisibility());
    }

    @Test
    public void aPhotoIsViewedDiscardedRetakenThenUploadedWithTheSignIn() throws Exception {
        open();
        File first = photo();
        // Tapping the thumbnail opens PictureActivity for a result, passing the photo's path as
        // "filepath".
        screen.findViewById(R.id.picture_location).performClick();
        ShadowActivity.IntentForResult view = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(first.getPath(), view.intent.getStringExtra("filepath"));
        PictureActivity viewer = Robolectric.buildActivity(PictureActivity.class, view.intent).setup().get();
        // The header's right button discards the photo. The viewer's result code and intent are
        // then handed back to the location screen by hand.
        viewer.findViewById(R.id.picture_actionbar).findViewById(R.id.header_right_btn).performClick();
        shadowOf(screen).receiveResult(view.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        // The discard deletes the file and hides the thumbnail, leaving no photo attached.
        assertFalse(first.exists());
        assertEquals(View.GONE, screen.findViewById(R.id.picture_location).getVisibility());

        Session.settle(1000); // the next photo gets another name
        File second = photo();
        // The panel is opened but no customer is picked, so the record's customerId is "" below.
        nearby();
        screen.findViewById(R.id.sign_loaction_button).performClick();
        JSONObject sign = signed();
        // The record's picFileId is the key of the upload row, linking the sign-in to the file
        // sent with it.
        JSONObject upload = CrmServer.state().find("uploads", "fId", sign.getString("picFileId"));
        assertEquals(second.getName(), upload.getString("fileName"));
        // The upload's size equals the file length on disk, and its name matches the second photo,
        // not the discarded one.
        assertEquals(second.length(), upload.getLong("size"));
        assertEquals("", sign.getString("customerId"));
    }

    @Test
    public void aFailedUploadSendsNoSignIn() throws Exception {
        open();
        photo();
        nearby();
        // The server is stopped before the tap, so the photo upload that precedes the sign-in
        // fails.
        CrmServer.stop();
        screen.findViewById(R.id.sign_loaction_button).performClick();
        assertTrue(Session.until(() -> screen.getString(R.string.upload_failure).equals(ShadowToast.getTextOfLatestToast())));
        // Restarted only so its state can be read; the empty staffSigns table shows the sign-in
        // was never sent after the failed upload.
        CrmServer.start();
        assertEquals(0, CrmServer.state().table("staffSigns").length());
        // The photo stays attached after the failure, so the user can try again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.picture_location).getVisibility());
    }
}
