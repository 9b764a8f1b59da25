/*
 * Drives the profile screen with Robolectric: it logs in through Session, opens the profile from
 * the side menu's top layout, and checks field text against the user record in the CrmServer stub.
 * The first test edits the email and the phone on EditpeopleActivity_next screens. A rejected
 * address keeps its screen open; an accepted one is saved on the server and its result is handed
 * back to the profile. The second test feeds the profile a camera photo and then a crop result,
 * and waits for the uploaded avatar to show up on the server, in the image loader's memory cache
 * and, once result 1002 reaches the main screen, under the side menu's URL. open must run first,
 * because every helper reads main, profile or profileIntent.
 */
package com.selvono.app.other;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.selvono.app.main.Session;
import com.selvono.app.main.view.MainFragmentActivity;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.CrmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile from the side menu: its fields, one field's edit, the avatar. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The logged-in main screen, kept so the side menu can reopen the profile and so it can
     * receive the profile's result.
     */
    private MainFragmentActivity main;
    private Intent profileIntent;
    private EditpeopleActivity profile;

    private void open() throws Exception {
        main = Session.logIn("zhangsan", "123456");
        main.getSlidingMenu().getMenu().findViewById(R.id.desktop_top_layout).performClick();
        // Peeked rather than taken, so the intent stays queued for Session.follow; the avatar test
        // later replays it to main with receiveResult.
        profileIntent = shadowOf(main).peekNextStartedActivity();
        profile = Session.follow(main, EditpeopleActivity.class);
    }

    /**
     * Reads a profile TextView as a String; profile must already be set by open.
     */
    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /** Edits the field in its own screen and presses 完成; returns that screen. */
    private EditpeopleActivity_next edit(int row, String value) throws Exception {
        profile.findViewById(row).performClick();
        EditpeopleActivity_next next = Session.follow(profile, EditpeopleActivity_next.class);
        ((TextView) next.findViewById(R.id.editle_title)).setText(value);
        // Pressing the header's right button validates the value; the screen finishes only after
        // the save is accepted, which the caller checks on the returned screen.
        next.findViewById(R.id.header_right_btn).performClick();
        return next;
    }

    @Test
    public void theProfileShowsTheUserAndAnEditIsSavedAndHandedBack() throws Exception {
        // Values are the stub server's seeded user, shown once the profile has loaded.
        open();
        assertEquals("张三", text(R.id.edit_name_crm));
        assertEquals("13800000001", text(R.id.edit_phone_crm));
        assertEquals("zhangsan@mail.example", text(R.id.edit_emil_crm));
        assertEquals("华南销售部", text(R.id.edit_dept_crm));
        assertEquals("李四", text(R.id.edit_superior_crm));

        // The value has no "@", so a toast rejects it and the edit screen must not be finishing.
        EditpeopleActivity_next next = edit(R.id.layout_edit_email, "zhangsan.mail.example");
        assertEquals("邮箱格式不正确", SettingsTest.toast());
        assertFalse(next.isFinishing());

        next = edit(R.id.layout_edit_email, "san.zhang@mail.example");
        EditpeopleActivity_next done = next;
        // Session.until polls, because the screen finishes only after the asynchronous save
        // completes.
        assertTrue(Session.until(done::isFinishing));
        JSONObject user = CrmServer.state().user("zhangsan");
        assertEquals("san.zhang@mail.example", user.getString("email"));
        // Without handBack the profile would not see the edit's result and the field would keep
        // the old address.
        handBack(next);
        assertEquals("san.zhang@mail.example", text(R.id.edit_emil_crm));

        EditpeopleActivity_next phone = edit(R.id.layout_edit_phone, "13900000009");
        assertTrue(Session.until(phone::isFinishing));
        handBack(phone);
        // the side menu opens the profile again: it shows what was saved
        main.getSlidingMenu().getMenu().findViewById(R.id.desktop_top_layout).performClick();
        // The reopened profile reads its data again, so both saved values must appear without any
        // handBack.
        profile = Session.follow(main, EditpeopleActivity.class);
        assertEquals("13900000009", text(R.id.edit_phone_crm));
        assertEquals("san.zhang@mail.example", text(R.id.edit_emil_crm));
    }

    /** The edit screen's result reaches the profile, as when the edit screen (the last one opened) closes. */
    private void handBack(EditpeopleActivity_next next) {
        // getNextStartedActivityForResult consumes queued intents oldest first, so each handBack
        // takes the next start the profile made, beginning with the rejected email attempt's.
        ShadowActivity.IntentForResult sent = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(sent.intent, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
    }

    @Test
    public void aCroppedPhotoFromTheCameraBecomesTheAvatarAlsoInTheSideMenu() throws Exception {
        open();
        profile.findViewById(R.id.layout_edit_icon).performClick();
        // Choosing the camera item in the latest dialog makes the profile start the capture for a
        // result.
        ShadowDialog.getLatestDialog().findViewById(R.id.pop_choose_carme_txt).performClick();
        ShadowActivity shadow = shadowOf(profile);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A red 150x150 bitmap is written as JPEG to the EXTRA_OUTPUT path, so a real file exists
        // where the profile told the camera to write.
        Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Uri file = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(file.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the profile must work from the file it named; the crop
        // intent asserted next points at that same URI.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(file, crop.getData());
        // The crop result hands the bitmap back in the "data" extra.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        JSONObject user = CrmServer.state().user("zhangsan");
        // An imageAddress ending in ".jpg" on the server's user record means the upload finished.
        assertTrue(Session.until(() -> user.optString("imageAddress").endsWith(".jpg")));
        String url = "https://crm.example/mxm/" + user.optString("imageAddress");
        // A cached bitmap for the full avatar URL shows the profile has loaded the new image.
        assertTrue(Session.until(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url,
                ImageLoader.getInstance().getMemoryCache()).isEmpty()));
        // The profile sets result 1002 for the screen that opened it.
        assertEquals(1002, shadow.getResultCode());

        // Replaying the profile's start intent with code 1002 is how main learns the avatar
        // changed.
        shadowOf(main).receiveResult(profileIntent, 1002, null);
        // The side menu uses a different base URL and appends a "?t=" suffix, so only the key's
        // prefix is matched.
        String menuUrl = "https://app.crm.example" + user.optString("imageAddress") + "?t=";
        assertTrue("the side menu loads the uploaded avatar", Session.until(() -> ImageLoader.getInstance()
                .getMemoryCache().keys().stream().anyMatch(key -> key.startsWith(menuUrl))));
    }
}
