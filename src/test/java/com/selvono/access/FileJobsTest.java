/*
 * Checks the file functions a page can reach. It covers how AccessInstance picks a viewer for a
 * file, and how the accessory and knd bridge objects open, upload, download and mail files. It
 * also checks how the zip viewer unpacks an archive and browses it. file() writes text in a chosen
 * charset under the app's files folder, and screen() turns a started intent into a string to
 * compare. title() and names() read the zip viewer's header and list. Uploads and downloads go
 * against the stub server's attachments table, which the download test fills and the upload test
 * counts.
 */
package com.selvono.access;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.access.activity.AccessLookTXTActivity;
import com.selvono.access.activity.AccessLookZipActivity;
import com.selvono.access.activity.AccessRecordDialog;
import com.selvono.access.js.AccessoryFunc;
import com.selvono.access.js.KndFunc;
import com.selvono.app.main.Session;
import com.selvono.net.FilePathUtils;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.CrmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    /**
     * Text is encoded in the given charset; parent folders are created for names that have them,
     * and an existing file is overwritten.
     */
    private static File file(String name, String text, String charset) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(Charset.forName(charset)));
        return f;
    }

    /**
     * A null intent stays null. An implicit intent becomes action plus MIME type, such as
     * "android.intent.action.VIEW application/pdf". An explicit one gives getShortClassName, which
     * is the full name here since these classes lie outside the app package.
     */
    private static String screen(Intent intent) {
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() + " " + intent.getType()
                : intent.getComponent().getShortClassName();
    }

    @Test
    public void openFileChoosesTheViewerByTheNameOrTheGivenType() throws Exception {
        Page page = new Page();
        AccessInstance access = AccessInstance.getInstance(page.activity);
        access.openFile(file("notes.txt", "a", "UTF-8"));
        assertEquals("com.selvono.access.activity.AccessLookTXTActivity", screen(page.next()));
        // An upper-case extension still selects the image viewer, so the match ignores case.
        access.openFile(Page.picture(new File(RuntimeEnvironment.getApplication().getFilesDir(), "board.PNG"), Color.CYAN));
        assertEquals("com.selvono.access.ImageViewPagerActivity", screen(page.next()));
        access.openFile(file("report.zip", "", "UTF-8"));
        assertEquals("com.selvono.access.activity.AccessLookZipActivity", screen(page.next()));
        access.openFile(file("manual.pdf", "%PDF", "UTF-8"));
        // A type with no viewer inside the app goes out as an implicit VIEW intent carrying its
        // MIME type.
        assertEquals("android.intent.action.VIEW application/pdf", screen(page.next()));
        // no dot anywhere in the path
        File readme = new File(Environment.getExternalStorageDirectory(), "Download/README");
        readme.getParentFile().mkdirs();
        Files.write(readme.toPath(), new byte[8]);
        access.openFile(readme);
        assertEquals("android.intent.action.VIEW */*", screen(page.next()));
        access.openFile(file("memo.amr", "", "UTF-8"));
        // A recording opens in a dialog, not a new screen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AccessRecordDialog);
        // The given type wins over the .log extension.
        access.openFileByType("text", file("server.log", "b", "UTF-8"));
        assertEquals("com.selvono.access.activity.AccessLookTXTActivity", screen(page.next()));
        access.openFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.txt"));
        // A missing file starts nothing and shows a toast instead.
        assertNull(page.next());
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accessoryOpensATextFileShowingItsLines() throws Exception {
        Page page = new Page();
        AccessoryFunc accessory = page.bridge("accessoryfunc");
        // a file id never downloaded opens nothing
        accessory.openFile("{\"fileID\":\"never\"}");
        assertNull(page.next());
        // The file is GBK-encoded and its path, which contains a space, is put into the JSON as
        // is.
        accessory.openFile("{\"filePath\":\"" + file("visit notes.txt", "第一行\n第二行", "GBK") + "\"}");
        Intent start = page.next();
        // The title is the file name without its extension.
        assertEquals("visit notes", start.getStringExtra("title"));
        AccessLookTXTActivity text = Robolectric.buildActivity(AccessLookTXTActivity.class, start).setup().get();
        TextView message = (TextView) text.findViewById(R.id.as_looktxt_message);
        // The text appears only after loading, so the check polls; comparing it shows the GBK
        // bytes were decoded correctly.
        assertTrue(Session.until(() -> message.getText().length() > 0));
        assertEquals("第一行\n第二行", message.getText().toString().trim());
    }

    private static String title(AccessLookZipActivity zip) {
        return ((TextView) zip.findViewById(R.id.header_title)).getText().toString();
    }

    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view inflates each row on its own, so names can be read
            // without the list being laid out.
            sb.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.access_item_name)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void zipViewerUnpacksIntoItsScratchFolderAndBrowsesFolders() throws Exception {
        Page page = new Page();
        File zip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Names ending in a slash are folder entries written empty; each file holds its own
            // name as content.
            for (String name : new String[]{"docs/", "docs/a.txt", "docs/inner/", "docs/inner/b.txt", "top.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.endsWith("/") ? new byte[0] : name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        ActivityController<AccessLookZipActivity> controller = Robolectric.buildActivity(AccessLookZipActivity.class,
                new Intent().putExtra("path", zip.getAbsolutePath())).setup();
        AccessLookZipActivity viewer = controller.get();
        ListView list = (ListView) viewer.findViewById(R.id.as_access_zip_listview);
        // The top level shows two rows, the docs folder and top.txt.
        assertTrue(Session.until(() -> list.getAdapter().getCount() == 2));
        File scratch = new File(FilePathUtils.getInstance().getDefaultTempZipFilePath());
        assertTrue(new File(scratch, "docs/inner/b.txt").isFile());
        // Unpacking must leave the database folder empty.
        assertEquals(0, new File(FilePathUtils.getInstance().getDefaultDataBasePath()).list().length);
        assertEquals("report", title(viewer));
        // Row order isn't fixed, so docs' index is taken from the first name shown.
        int docs = names(list).startsWith("docs") ? 0 : 1;
        list.performItemClick(null, docs, 0);
        assertEquals("docs", title(viewer));
        int inner = names(list).startsWith("inner") ? 0 : 1;
        list.performItemClick(null, inner, 0);
        assertEquals("inner", title(viewer));
        assertEquals("b.txt", names(list));
        // Back climbs one folder per press, and at the top level it finishes the viewer.
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("docs", title(viewer));
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("report", title(viewer));
        // 1 - docs is the other top-level row, top.txt, which opens in the text viewer.
        list.performItemClick(null, 1 - docs, 0);
        assertEquals("com.selvono.access.activity.AccessLookTXTActivity",
                shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(viewer.isFinishing());
        controller.pause().stop().destroy();
        // After the viewer is destroyed, its scratch folder has to be deleted or emptied.
        assertTrue(Session.until(() -> !scratch.exists() || scratch.list().length == 0));
    }

    @Test
    public void goUploadSendsTheFileOnceAndAnswersAgainFromItsCache() throws Exception {
        Page page = new Page();
        KndFunc knd = page.bridge("kndfunc");
        // a file that is not there is refused
        knd.goUpload("{\"url\":\"https://crm.example/crm-web/v1/attachments\",\"filePath\":\"/nowhere/x.pdf\",\"sCallback\":\"up\"}");
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        File offer = file("offer.pdf", "%PDF offer", "UTF-8");
        String call = "{\"url\":\"https://crm.example/crm-web/v1/attachments\",\"filePath\":\"" + offer + "\",\"sCallback\":\"up\"}";
        knd.goUpload(call);
        // The first upload answers with a uuid and the fId of the stored row.
        JSONObject first = new JSONObject(page.callback("up", "uuid"));
        // Resets the web view so the next callback read comes from the second call.
        page.web.loadUrl("about:blank");
        knd.goUpload(call);
        JSONObject again = new JSONObject(page.callback("up", "uuid"));
        // The same uuid and a single stored row show the second call answered without uploading
        // again.
        assertEquals(first.getString("uuid"), again.getString("uuid"));
        assertEquals(1, CrmServer.state().table("attachments").length());
        assertEquals("offer.pdf", CrmServer.state().find("attachments", "fId", first.getString("fId")).getString("name"));
    }

    @Test
    public void goDownloadFetchesByUrlOrShaLinkOpensTheFileAndTellsThePage() throws Exception {
        Page page = new Page();
        // The seeded row holds GBK text as base64, so a download must return exactly those bytes.
        CrmServer.state().table("attachments").put(new JSONObject().put("fId", "4").put("name", "minutes.txt")
                .put("sha", "ab12").put("content", Base64.getEncoder().encodeToString("会议纪要".getBytes("GBK"))));
        KndFunc knd = page.bridge("kndfunc");
        String link = "https://crm.example/crm-web/v1/attachments/download?fId=4";
        // A plain link and one carrying &sha= must both fetch the same file.
        for (String url : new String[]{link, link + "&sha=ab12"}) {
            knd.goDownload("{\"endBack\":\"2\",\"sCallback\":\"got\",\"file\":{\"name\":\"minutes.txt\",\"sha\":\"ab12\",\"url\":\"" + url + "\"}}");
            // A true status is reported, after which the file opens in the text viewer with its
            // GBK bytes unchanged on disk.
            assertTrue(new JSONObject(page.callback("got", "status")).getBoolean("status"));
            Intent start = page.next();
            assertEquals(AccessLookTXTActivity.class.getName(), start.getComponent().getClassName());
            assertEquals("会议纪要", new String(Files.readAllBytes(new File(start.getStringExtra("path")).toPath()), "GBK"));
            // Resets the web view so the next pass reads its own callback.
            page.web.loadUrl("about:blank");
        }
    }

    @Test
    public void openEmailAttachesTheFileThePageSends() throws Exception {
        Page page = new Page();
        KndFunc knd = page.bridge("kndfunc");
        String base64 = Base64.getEncoder().encodeToString("报价单".getBytes(StandardCharsets.UTF_8));
        knd.openEmail("{\"recemail\":\"li@example.com\",\"emailtitle\":\"报价\",\"attachmentName\":\"quote.txt\",\"attachmentBase64\":\"" + base64 + "\"}");
        // Starting the mail intent can lag behind the call, so the check waits for it.
        assertTrue(Session.until(() -> shadowOf(page.activity).peekNextStartedActivity() != null));
        // The started intent wraps the mail intent in EXTRA_INTENT.
        Intent mail = page.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("li@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment URI's path points at a file holding the decoded base64 bytes.
        assertEquals("报价单", new String(Files.readAllBytes(new File(attachment.getPath()).toPath()), StandardCharsets.UTF_8));
        // a name leading out of the attachment folder is refused: the mail goes without it
        knd.openEmail("{\"recemail\":\"li@example.com\",\"attachmentName\":\"../quote.txt\",\"attachmentBase64\":\"" + base64 + "\"}");
        assertTrue(Session.until(() -> shadowOf(page.activity).peekNextStartedActivity() != null));
        assertFalse(((Intent) page.next().getParcelableExtra(Intent.EXTRA_INTENT)).hasExtra(Intent.EXTRA_STREAM));
    }
}
