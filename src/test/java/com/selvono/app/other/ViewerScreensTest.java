/*
 * Two screens that need no log-in, each built straight from an intent by Robolectric.
 * PictureActivity shows a JPEG named by the "filepath" extra and answers its discard button with a
 * result code. The test calls WebInputTestActiity's onLayoutChange by hand with shrinking and
 * growing bounds to stand for the keyboard opening and closing.
 */
package com.selvono.app.other;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.selvono.xsimple.crm.formal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo viewer with its discard result, and the keyboard test page. */
@RunWith(RobolectricTestRunner.class)
public class ViewerScreensTest {

    @Test
    public void aPhotoIsShownAndDiscardingItAnswersResultOne() throws Exception {
        // A 300x200 JPEG in the cache dir; a width of 300 in the shown drawable proves the file
        // itself was decoded.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureActivity.class).putExtra("filepath", photo.getPath());
        PictureActivity viewer = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
        ImageView image = viewer.findViewById(R.id.imageView);
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // The header's right button discards the photo: the viewer sets
        // PictureActivity.RESULT_CODE and finishes.
        viewer.findViewById(R.id.header_right_btn).performClick();
        assertEquals(PictureActivity.RESULT_CODE, shadowOf(viewer).getResultCode());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void theKeyboardTestPageLoadsItsPortalAndFollowsTheKeyboard() throws Exception {
        // The page's host must resolve to a loopback address on this machine, or the test fails
        // here.
        assertTrue(InetAddress.getByName("hao123.com").isLoopbackAddress());
        // Nothing in the app starts this page: it is opened by intent.
        WebInputTestActiity page = Robolectric.buildActivity(WebInputTestActiity.class).setup().get();
        WebView web = page.findViewById(R.id.webView_test);
        assertEquals("http://hao123.com", shadowOf(web).getLastLoadedUrl());
        // Takes and resets any toast from loading, so the next toast() waits for the layout
        // change's own toast.
        SettingsTest.toast();

        View root = page.findViewById(R.id.root_layout);
        int height = page.getWindowManager().getDefaultDisplay().getHeight();
        // New bottom is half the display height, old bottom the full height: the root shrank,
        // which the page reads as the keyboard opening and shows text_test.
        page.onLayoutChange(root, 0, 0, 100, height / 2, 0, 0, 100, height);
        assertEquals("键盘弹起", SettingsTest.toast());
        assertEquals(View.VISIBLE, page.findViewById(R.id.text_test).getVisibility());
        // The reverse change, half height grown back to full, reads as the keyboard closing and
        // hides text_test.
        page.onLayoutChange(root, 0, 0, 100, height, 0, 0, 100, height / 2);
        assertEquals("键盘关闭", SettingsTest.toast());
        assertEquals(View.GONE, page.findViewById(R.id.text_test).getVisibility());
    }
}
