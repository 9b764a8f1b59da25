/*
 * Robolectric tests that drive the page bridges of a WebViewActivity opened through Page: the
 * capturefunc image picker and photo viewer, and the kndfunc download and image browser.
 * Robolectric records started activities instead of launching them, so each test reads the intent
 * a screen started and builds the next screen from it by hand. Test pictures are real PNG files
 * written under the app's external files directory and registered with Media, and attachments are
 * put on the stub server through CrmServer.state(). Results come back as the page's javascript
 * callback, which Page.callback waits for and unwraps.
 */
package com.selvono.access;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.access.js.CaptureFunc;
import com.selvono.access.js.KndFunc;
import com.selvono.app.main.Media;
import com.selvono.app.main.Session;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.CrmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PictureJobsTest {

    /**
     * Folders under the app's external files directory; Page.picture creates any missing parent
     * folders before writing.
     */
    private static File dir(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
    }

    @Test
    public void imagePickerShowsTheMediaStoreAlbumsAndHandsThePageThePickedImage() throws Exception {
        Page page = new Page();
        File beach = Page.picture(new File(dir("DCIM"), "beach.png"), Color.YELLOW);
        Media.add(beach, "Camera");
        // a row whose file is gone is left out
        Media.add(new File(dir("DCIM"), "deleted.png"), "Camera");
        // A second album, so the album list should hold two entries: Camera, with only beach.png,
        // and Screenshots.
        Media.add(Page.picture(new File(dir("Shots"), "shot.png"), Color.GREEN), "Screenshots");
        CaptureFunc capture = page.bridge("capturefunc");
        // The request names the page callback "picked"; the intent it starts is read back with
        // page.next(), which drains every started intent and keeps the last.
        capture.fromImgLibrary("{\"sCallback\":\"picked\",\"backType\":\"1\"}");
        Intent start = page.next();
        // The picker is asked for a single image.
        assertEquals(1, start.getIntExtra("maxCount", 0));
        ImageChooserActivity albums = Robolectric.buildActivity(ImageChooserActivity.class, start).setup().get();
        ListView list = (ListView) albums.findViewById(R.id.buckt_list);
        // The albums load after setup, so the count is polled with Session.until rather than read
        // at once.
        assertTrue(Session.until(() -> list.getAdapter().getCount() == 2));
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(albums).getNextStartedActivity();
        assertEquals("Camera", open.getStringExtra("BucketName"));
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, open).setup().get();
        GridView images = (GridView) grid.findViewById(R.id.gridview);
        // Only beach.png is listed, because deleted.png was registered without a file.
        assertEquals(1, images.getAdapter().getCount());
        images.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        // The grid's result is handed to the album screen by hand, since Robolectric does not
        // deliver it; the album screen then finishes.
        shadowOf(albums).receiveResult(open, Activity.RESULT_OK, shadowOf(grid).getResultIntent());
        assertTrue(albums.isFinishing());

        // Waiting for "imgPath" in the callback's argument skips any earlier call to "picked" that
        // lacks it.
        JSONObject answer = new JSONObject(page.callback("picked", "imgPath"));
        assertEquals(beach.getAbsolutePath(), answer.getString("imgPath"));
        assertEquals("beach.png", answer.getString("imgName"));
        assertTrue(answer.getString("imgData").length() > 0);
    }

    @Test
    public void imageViewerOpensLocalPicturesAndBrowsesDownloadsInTheirOrder() throws Exception {
        Page page = new Page();
        File photo = Page.picture(new File(dir("DCIM"), "visit.png"), Color.RED);
        CaptureFunc capture = page.bridge("capturefunc");
        capture.openPhoto("{\"imgPath\":\"" + photo + "\"}");
        Intent one = page.next();
        assertEquals(ImageViewPagerActivity.class.getName(), one.getComponent().getClassName());
        // The viewer receives the one local path as its "path" list.
        assertEquals(Arrays.asList(photo.getAbsolutePath()), one.getStringArrayListExtra("path"));

        // The stub server keeps attachment fId 1 as the PNG's bytes in Base64, so a download gives
        // back exactly the photo's bytes.
        CrmServer.state().table("attachments").put(new JSONObject().put("fId", "1").put("name", "plan.png")
                .put("sha", "5ha1").put("content", java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(photo.toPath()))));
        String link = "https://crm.example/crm-web/v1/attachments/download?fId=";
        KndFunc knd = page.bridge("kndfunc");
        // kept here by an earlier download; the first is not on the server and its place stays empty
        knd.goDownload("{\"endBack\":\"0\",\"sCallback\":\"got\",\"file\":{\"name\":\"plan.png\",\"sha\":\"5ha1\",\"url\":\""
                + link + "1&sha=5ha1\"}}");
        // Waits for the download's "got" callback so plan.png is in place before browseImages
        // looks for it.
        page.callback("got", "status");
        // curIndex is zero-based: 2 selects plan.png, the third image, which the viewer later
        // shows as "3/3".
        knd.browseImages("{\"curIndex\":2,\"imgs\":[{\"name\":\"lost.png\",\"url\":\"" + link + "9&sha=0ff\"},"
                + "{\"name\":\"a.png\",\"url\":\"https://crm.example/uf/a/a.png\"},"
                + "{\"name\":\"plan.png\",\"url\":\"" + link + "1&sha=5ha1\"}]}");
        // The viewer is started after a delay; peek waits without taking the intent, leaving it
        // for page.next().
        assertTrue(Session.until(() -> shadowOf(page.activity).peekNextStartedActivity() != null));
        Intent all = page.next();
        java.util.List<String> paths = all.getStringArrayListExtra("path");
        // Paths follow the order of imgs: lost.png, not on the server, becomes an empty string and
        // the plain address passes through unchanged.
        assertEquals(Arrays.asList("", "https://crm.example/uf/a/a.png"), paths.subList(0, 2));
        // The third path is the local copy of plan.png, matched to the photo by byte length.
        assertEquals(photo.length(), new File(paths.get(2)).length());
        ImageViewPagerActivity viewer = Robolectric.buildActivity(ImageViewPagerActivity.class, all).setup().get();
        assertEquals("3/3", ((TextView) viewer.findViewById(R.id.image_pager_index)).getText().toString());
    }
}
