package com.selvono.access;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.selvono.access.activity.AccessPictureActivity;
import com.selvono.access.js.CaptureFunc;
import com.selvono.app.main.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    @Test
    public void photoAsksForTheCameraThenUploadsThePictureAndHandsThePageItsFieldsAndTheServersAnswer() throws Exception {
        Session.logIn("zhangsan", "123456");
        Page page = new Page();
        CaptureFunc capture = page.bridge("capturefunc");
        // wDivisor is no number: the default thumbnail size stays
        capture.goPhoto("{\"sCallback\":\"done\",\"backType\":\"1\",\"wDivisor\":\"x\",\"uploadUrl\":"
                + "\"https://crm.example/crm-web/v1/attachments\"}");
        Intent start = page.next();
        assertEquals(AccessPictureActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<AccessPictureActivity> screen = Robolectric.buildActivity(AccessPictureActivity.class, start).setup();
        // first use: the camera permission is asked for, granted, and the screen comes back
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.get().onRequestPermissionsResult(0x1004, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        screen.pause().resume();
        assertFalse(screen.get().isFinishing());
        Intent camera = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.selvono.xsimple.crm.formal.fileProvider", output.getAuthority());
        // the camera app writes the picture at the path the screen was given
        File photo = Page.picture(new File(start.getStringExtra("path")), Color.BLUE);
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(screen.get().isFinishing());

        JSONObject answer = new JSONObject(page.callback("done", "fId"));
        assertEquals(photo.getName(), answer.getString("imgName"));
        assertTrue(answer.getString("imgData").length() > 0);
        assertTrue(answer.getString("fileUrl").contains("&sha="));
        JSONObject kept = stubserver.CrmServer.state().find("attachments", "fId", answer.getString("fId"));
        assertEquals(photo.getName(), kept.getString("name"));
        assertEquals(photo.length(), kept.getLong("size"));
    }
}
