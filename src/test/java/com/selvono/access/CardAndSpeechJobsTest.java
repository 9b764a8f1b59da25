/*
 * Drives the business-card and speech page functions and reads the page callbacks they produce.
 * For the card, photograph() plays the camera: it draws a vCard QR code, or nothing, onto a white
 * card image and writes it as a PNG at the path the screen handed out. Recognised speech is
 * supplied through the recogniser's result property. Each test sets that property before
 * recording, and quiet() clears it after every test so a result can't carry into the next one.
 */
package com.selvono.access;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selvono.access.activity.AccessCloundVolActivity;
import com.selvono.access.activity.AccessPictureActivity;
import com.selvono.access.js.Cloundvolfunc;
import com.selvono.access.js.KndFunc;
import com.selvono.app.main.Session;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import cn.yunzhisheng.pro.USCRecognizer;
import stubserver.CrmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardAndSpeechJobsTest {

    @After
    public void quiet() {
        System.clearProperty(USCRecognizer.RESULT_PROPERTY);
    }

    /** Takes a photo of the card (its QR code holds the vCard, or there is none) on the screen bcardScan starts. */
    private static void photograph(Page page, String vcard) throws Exception {
        Intent start = page.next();
        AccessPictureActivity screen = Robolectric.buildActivity(AccessPictureActivity.class, start).setup().get();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        // A 600x400 card; the 360-pixel code covers x 120..479 and y 20..379, so it fits inside
        // the bitmap with a white border.
        Bitmap card = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.WHITE);
        if (vcard != null) {
            // The UTF-8 hint makes non-ASCII vCard fields decode back to the same characters.
            BitMatrix code = new QRCodeWriter().encode(vcard, BarcodeFormat.QR_CODE, 360, 360,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int y = 0; y < 360; y++) {
                for (int x = 0; x < 360; x++) {
                    card.setPixel(x + 120, y + 20, code.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        // Written at the path from the start intent before the result arrives, since the result
        // carries no data.
        File photo = new File(start.getStringExtra("path"));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            card.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void businessCardIsRecognisedUploadedAndItsFieldsHandedToThePage() throws Exception {
        Page page = new Page();
        KndFunc knd = page.bridge("kndfunc");
        String scan = "{\"bcardType\":\"capture\",\"sCallback\":\"card\",\"fCallback\":\"nocard\",\"uploadUrl\":\"";
        // a picture with no card on it
        knd.bcardScan(scan + "\"}");
        photograph(page, null);
        // A photo without a code ends in the failure callback with status "cancel".
        assertEquals("cancel", new JSONObject(page.callback("nocard", "status")).getString("status"));

        knd.bcardScan(scan + "https://crm.example/crm-web/v1/attachments\"}");
        photograph(page, "BEGIN:VCARD\nVERSION:3.0\nFN:王小明\nORG:星河贸易\nTEL:138 0013 8000\n"
                + "EMAIL:wang@example.com\nADR:;;中山路1号;杭州;;;\nEND:VCARD");
        JSONObject card = new JSONObject(page.callback("card", "fId"));
        assertEquals("王小明", card.getString("name"));
        // The number is handed back with its spaces removed.
        assertEquals("13800138000", card.getString("tel"));
        assertEquals("wang@example.com", card.getString("email"));
        assertEquals("星河贸易", card.getString("company"));
        assertTrue(card.getString("address").contains("中山路1号"));
        // The card photo must also be stored on the stub server as a PNG attachment.
        assertTrue(CrmServer.state().find("attachments", "fId", card.getString("fId")).getString("name").endsWith(".png"));
    }

    @Test
    public void speechTellsWhenNothingIsRecognisedThenHandsThePageTheText() throws Exception {
        Page page = new Page();
        Cloundvolfunc voice = page.bridge("cloundvolfunc");
        voice.cloundVol("{\"sCallback\":\"heard\",\"type\":1}");
        AccessCloundVolActivity screen = Robolectric.buildActivity(AccessCloundVolActivity.class, page.next()).setup().get();
        screen.findViewById(R.id.record).performClick();
        // With no result property set, a take ends in the not-recognised toast; the check polls
        // until that text is the latest toast.
        assertTrue(Session.until(() -> RuntimeEnvironment.getApplication().getString(R.string.voice_no_recongnice)
                .equals(ShadowToast.getTextOfLatestToast())));
        // Supplies the recognised text for the next take.
        System.setProperty(USCRecognizer.RESULT_PROPERTY, "明天拜访客户。下午回电。");
        screen.findViewById(R.id.record).performClick();
        android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.cloundvol_listview);
        // Both sentences arrive as one list entry.
        assertTrue(Session.until(() -> list.getAdapter().getCount() == 1));
        list.performItemClick(null, 0, 0);
        // The text handed back has its final sentence mark dropped while the inner one stays.
        assertEquals("明天拜访客户。下午回电", new JSONObject(page.callback("heard", "result")).getString("result"));
        // Picking an entry closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void voiceOverlayOfThePageReturnsTheSpokenTextToTheKeyboardCallback() throws Exception {
        Page page = new Page();
        KndFunc knd = page.bridge("kndfunc");
        knd.showKeyboard("{\"sCallback\":\"typed\"}");
        System.setProperty(USCRecognizer.RESULT_PROPERTY, "新建商机");
        page.activity.findViewById(R.id.keyboardtop_cloundvol).performClick();
        Intent start = page.next();
        // Opened from the keyboard overlay, the screen is started with type 0.
        assertEquals(0, start.getIntExtra("type", -1));
        // a take left running when its screen is closed hands the page nothing
        ActivityController<AccessCloundVolActivity> left = Robolectric.buildActivity(AccessCloundVolActivity.class, start).setup();
        left.get().findViewById(R.id.record).performClick();
        left.pause().stop().destroy();
        // Lets 1700 ms of queued work run, so a late result from the closed screen would have
        // reached the page by now.
        Session.settle(1700);
        assertFalse(String.valueOf(shadowOf(page.web).getLastLoadedUrl()).contains("typed"));
        AccessCloundVolActivity screen = Robolectric.buildActivity(AccessCloundVolActivity.class, start).setup().get();
        screen.findViewById(R.id.record).performClick();
        assertTrue(Session.until(screen::isFinishing));
        // The whole URL is compared, so the result must be wrapped as a javascript: call with a
        // JSON argument.
        assertEquals("javascript:typed({\"result\":\"新建商机\"});", shadowOf(page.web).getLastLoadedUrl());
    }
}
