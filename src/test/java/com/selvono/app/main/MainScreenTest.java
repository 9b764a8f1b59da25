/*
 * Robolectric tests of MainFragmentActivity after a log-in through Session: the side menu, the
 * unread badges, the app update, web package downloads, log upload and the quick-create list.
 * Tests change the stub server's rows through CrmServer.state() or the local database, then bring
 * the screen to notice it by pausing and resuming it, sending a broadcast or tapping. next() takes
 * the app's own started screens through StartTest.nextScreen, and route() turns a WebViewActivity
 * intent into its path inside the CRM package. cell() and tap() search the applications list's
 * laid-out rows.
 */
package com.selvono.app.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.app.StartTest;
import com.selvono.app.login.presenter.LoginPresenter;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.app.main.view.MainFragmentActivity;
import com.selvono.app.other.EditpeopleActivity;
import com.selvono.app.other.MyCalendarActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.data.DataCache;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.PubConstant;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONObject;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import stubserver.CrmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's side menu, badges, update, web packages, log upload and quick-create list. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set by open(); the update test replaces it with the screen from a second log-in.
     */
    private MainFragmentActivity main;

    private MainFragmentActivity open() throws Exception {
        // Assigns the field as well as returning it.
        return main = Session.logIn("zhangsan", "123456");
    }

    private Intent next() {
        return StartTest.nextScreen(main);
    }

    private static String route(Intent intent) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        String path = intent.getStringExtra("htmlPath");
        assertTrue(path, path.startsWith("file://" + FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/"));
        return path.substring(path.indexOf('#') + 1);
    }

    private boolean shown(int id) {
        // INVISIBLE and GONE both count as not shown.
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sideMenuShowsTheUserAndEachItemOpensItsScreen() throws Exception {
        open();
        View menu = main.getSlidingMenu().getMenu();
        assertEquals("张三", ((TextView) menu.findViewById(R.id.desktop_top_name)).getText().toString());
        assertEquals("销售专员", ((TextView) menu.findViewById(R.id.desktop_top_job)).getText().toString());
        ImageView avatar = menu.findViewById(R.id.desktop_top_avatar);
        // The wait ends only once a bitmap 48 pixels wide is set on the avatar.
        assertTrue("avatar fetched from the server", Session.until(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 48));

        main.findViewById(R.id.main_menu_btn).performClick();
        assertTrue(main.getSlidingMenu().isMenuShowing());
        menu.findViewById(R.id.test_layout).performClick();
        assertEquals("/taskManage", route(next()));
        menu.findViewById(R.id.calendar_layout).performClick();
        assertEquals(MyCalendarActivity.class.getName(), next().getComponent().getClassName());
        menu.findViewById(R.id.approval_layout).performClick();
        assertEquals("/approval", route(next()));
        menu.findViewById(R.id.contacts_layout).performClick();
        assertEquals("/contacts", route(next()));
        menu.findViewById(R.id.desktop_top_layout).performClick();
        assertEquals(EditpeopleActivity.class.getName(), next().getComponent().getClassName());

        menu.findViewById(R.id.exit_linear).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // While the confirm dialog is open, no screen has started yet.
        assertNull(next());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short settle lets the confirmed log-out finish before the next screen is read.
        Session.settle(20);
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertFalse(LoginPresenter.isLogin);
    }

    /** The screen paused and resumed (back from another screen): it asks for the counts again. */
    private void reload() {
        // Pause then resume through instrumentation, as when coming back from another screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    @Test
    public void badgesFollowTheServersUnreadCounts() throws Exception {
        open();
        // Right after log-in the server's open tasks, pending audits and unread messages show all
        // three badges.
        assertTrue(Session.until(() -> shown(R.id.leftconut_new) && shown(R.id.leftconut_approval_new)
                && shown(R.id.main_menu_badge)));

        // Status "2" for tasks and "approved" for audits clear the two counts; the menu badge
        // stays because the messages are still unread.
        for (JSONObject t : CrmServer.state().rows("tasks")) {
            t.put("status", "2");
        }
        for (JSONObject a : CrmServer.state().rows("audits")) {
            a.put("status", "approved");
        }
        reload();
        assertTrue(Session.until(() -> !shown(R.id.leftconut_new) && !shown(R.id.leftconut_approval_new)));
        // The settle gives a late update time to hide the menu badge before it is checked.
        Session.settle(300);
        assertTrue("unread CRM messages keep the menu badge", shown(R.id.main_menu_badge));

        for (JSONObject m : CrmServer.state().rows("messages")) {
            m.put("read", true);
        }
        reload();
        assertTrue(Session.until(() -> !shown(R.id.main_menu_badge)));
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndItsInstallStarted() throws Exception {
        open();
        // With the server's current version no update dialog opens.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Session.fresh();
        // The server announces version 1.1.0, and the second log-in finds it newer.
        CrmServer.state().settings("app").put("version", "1.1.0");
        main = Session.enter("zhangsan", "123456");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.main_update_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The APK downloads off the main thread; peek waits without taking the install intent.
        assertTrue(Session.until(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(FilePathUtils.getDefaultFilePath(), "crm.apk");
        // The APK written to disk is a zip whose assets/version.txt holds "1.1.0".
        try (ZipFile zip = new ZipFile(apk)) {
            assertEquals("1.1.0", new String(zip.getInputStream(zip.getEntry("assets/version.txt")).readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void modulePackagesAreDownloadedAgainAndUnzipped() throws Exception {
        open();
        File index = new File(FilePathUtils.getInstance().getUnzipPackageFile() + "taskManage/index.html");
        assertTrue("log-in fetched the non-public package", Session.until(index::exists));
        // The package file is removed and f201 is marked for update in the database, so the
        // broadcast below must fetch it again.
        index.delete();
        ContentValues update = new ContentValues();
        update.put("isUpdate", "true");
        DataSupport.updateAll(ModuleFunc.class, update, "fid = ?", "f201");

        // Reset so the latest dialog is the progress dialog the broadcast opens.
        ShadowDialog.reset();
        main.sendBroadcast(new Intent(PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP));
        // 50 ms lets the receiver open its progress dialog.
        Session.settle(50);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof com.selvono.widget.ProgressDialog);
        assertTrue(Session.until(() -> index.exists() && !progress.isShowing()));
        // After a successful fetch the update mark is cleared to an empty string.
        assertEquals("", DataSupport.where("fid = ?", "f201").find(ModuleFunc.class).get(0).getIsUpdate());
    }

    @Test
    public void theApplicationsTabFetchesAMissingFunctionPackageAndRetriesOnATap() throws Exception {
        open();
        File folder = new File(FilePathUtils.getInstance().getDefaultUnzipFile(), "taskManage");
        // Each pair is a function's title in the list and its package's folder name.
        String[][] web = {{"客户", "customer"}, {"线索", "cluesManage"}, {"商机", "chance"}, {"销售活动", "activity"}};
        for (String[] func : web) {
            File index = new File(FilePathUtils.getInstance().getDefaultUnzipFile(), func[1] + "/index.html");
            assertTrue("log-in fetched " + func[1], Session.until(index::exists));
        }
        // Waits for the task package, then removes it so the tab has to fetch it again.
        assertTrue(Session.until(() -> new File(folder, "index.html").exists()));
        deleteAll(folder);

        main.findViewById(R.id.main_tab_apps).performClick();
        ListView modules = main.findViewById(R.id.main_module_list);
        assertTrue(shown(R.id.main_module_list) && !shown(R.id.main_content));
        assertTrue(Session.until(() -> cell(modules) != null));
        // Only rows that are laid out are read, since getChildCount counts the list's child views.
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < modules.getChildCount(); i++) {
            titles.append(((TextView) modules.getChildAt(i).findViewById(R.id.item_module_title)).getText()).append(' ');
        }
        assertTrue(titles.toString(), titles.toString().contains("销售管理"));
        // Once the tab's own fetch is done, the package exists and the cell's download cover is
        // GONE.
        assertTrue(Session.until(() -> new File(folder, "index.html").exists() && cell(modules).getVisibility() == View.GONE));

        // after the tab's own fetch, a tap opens the function's page
        shadowOf(main).clearNextStartedActivities();
        tap(modules, "任务");
        assertEquals("/taskManage", route(next()));

        deleteAll(folder);
        // With the package deleted, a tap on the cover fetches it again.
        cell(modules).performClick();
        assertTrue(Session.until(() -> new File(folder, "index.html").exists()));

        // a fetch that the server fails: a tap asks for the package again
        CrmServer.state().find("modules", "mid", "m02").getJSONArray("funcs").getJSONObject(0).put("zip", "");
        deleteAll(folder);
        cell(modules).performClick();
        // A failed fetch stores FALSE under "f201" in DataCache.
        assertTrue(Session.until(() -> Boolean.FALSE.equals(DataCache.getInstance().get("f201"))));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // past the double-tap guard
        tap(modules, "任务");
        // A tap after a failed fetch toasts the ask-again message and starts no screen.
        assertTrue(Session.until(() -> ShadowToast.showedToast(main.getString(R.string.zip_download_again))));
        assertNull(shadowOf(main).getNextStartedActivity());

        // each web function opens its page of the CRM package, named by its own package
        for (String[] func : web) {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // past the double-tap guard
            tap(modules, func[0]);
            assertEquals("/" + func[1], route(next()));
        }
        main.findViewById(R.id.main_tab_work).performClick();
        assertTrue(shown(R.id.main_content) && !shown(R.id.main_module_list));
    }

    /** The download cover of the task function's cell in the applications list, once laid out. */
    private static View cell(ListView modules) {
        for (int i = 0; i < modules.getChildCount(); i++) {
            // Rows are matched by the view tag the cover carries; null until the task row is laid
            // out.
            View cover = modules.getChildAt(i).findViewWithTag("relativeLayout/zip/func_taskManage.zip");
            if (cover != null) {
                return cover;
            }
        }
        return null;
    }

    /** Taps the function with this title in the applications list. */
    private static void tap(ListView modules, String title) {
        for (int i = 0; i < modules.getChildCount(); i++) {
            GridView grid = modules.getChildAt(i).findViewById(R.id.item_module_grid);
            for (int j = 0; j < grid.getChildCount(); j++) {
                // Every laid-out row's grid is searched for a cell whose text equals the title.
                if (title.equals(((TextView) grid.getChildAt(j).findViewById(android.support.v4.R.id.text)).getText().toString())) {
                    // The position is also passed as the id.
                    grid.performItemClick(grid.getChildAt(j), j, j);
                    return;
                }
            }
        }
        // Fails the test when no laid-out cell has the title.
        throw new AssertionError(title);
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain or missing file, which ends the recursion; children are
        // deleted before their folder.
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }

    @Test
    public void oldLogsAreUploadedAndDeletedTodaysKept() throws Exception {
        String log = FilePathUtils.getInstance().getDefaultLogPath();
        // File names carry the day as six digits, year then month then day, after "crm-".
        SimpleDateFormat day = new SimpleDateFormat("yyMMdd");
        // Yesterday is now minus 86 400 000 ms, one day.
        File old = new File(log, "crm-" + day.format(new Date(System.currentTimeMillis() - 86400000L)) + ".log");
        File today = new File(log, "crm-" + day.format(new Date()) + ".log");
        Files.write(old.toPath(), "old entries".getBytes("UTF-8"));
        Files.write(today.toPath(), "today".getBytes("UTF-8"));
        // A log named without the "crm-" prefix, which is uploaded as well.
        Files.write(new File(log, "20140101.log").toPath(), "legacy".getBytes("UTF-8"));

        open();
        // Two uploads are expected: yesterday's log and the one without the prefix.
        assertTrue(Session.until(() -> !old.exists() && CrmServer.state().rows("logUploads").size() == 2));
        StringBuilder uploaded = new StringBuilder();
        for (JSONObject upload : CrmServer.state().rows("logUploads")) {
            uploaded.append(upload.getString("fileName")).append('=').append(upload.getString("content")).append(' ');
        }
        assertTrue(uploaded.toString(), uploaded.indexOf(old.getName() + "=old entries") >= 0);
        // The unprefixed log is uploaded under a name that contains "-20140101.log-" and ends in
        // ".txt".
        assertTrue(uploaded.toString(), uploaded.toString().matches(".*-20140101\\.log-.*\\.txt=legacy.*"));
        // Only today's log is left in the folder.
        assertEquals(1, new File(log).list().length);
        assertTrue(today.exists());
    }

    @Test
    public void quickCreateListsTheAddableFunctionsAndOpensTheirAddRoute() throws Exception {
        open();
        main.findViewById(R.id.main_more_btn).performClick();
        assertTrue(Session.until(() -> shown(R.id.main_more_layout)));
        GridView grid = main.findViewById(R.id.main_more_grid);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++) {
            titles.append(((ModuleFunc) grid.getItemAtPosition(i)).getTitle()).append(' ');
        }
        // The titles and their order must match exactly, each followed by a space.
        assertEquals("客户 线索 商机 任务 销售活动 日程 签到 ", titles.toString());

        // Tapping the cover layout hides the panel.
        main.findViewById(R.id.main_more_layout).performClick();
        assertFalse(shown(R.id.main_more_layout));
        main.findViewById(R.id.main_more_btn).performClick();
        assertTrue(shown(R.id.main_more_layout));
        // The adapter builds a fresh view for the first cell to pass to the click.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertFalse(shown(R.id.main_more_layout));
        Intent add = next();
        // The first function, 客户, opens its add route with "1", and the page is given
        // "setLoginInfos" as its callback.
        assertEquals("/customer/add/1", route(add));
        assertEquals("setLoginInfos", add.getStringExtra("sCallback"));
    }
}
