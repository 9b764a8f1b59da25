/*
 * Calls KndFunc bridge methods directly, as page script would, on a WebViewActivity that
 * WebScreensTest opens on the web package's "#/home". Answers are read from the WebView's last
 * loaded URL, which the bridge sets to a "javascript:" call of the named callback. Server-backed
 * calls go to the CrmServer stub, whose state the tests read and change. Other calls are checked
 * through started intents, dialogs, toasts, network shadows, a contacts provider and the reminder
 * database. open must run before any knd call, and after Session.logIn where the bridge needs a
 * user.
 */
package com.selvono.app.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.access.activity.AccessCloundVolActivity;
import com.selvono.access.js.KndFunc;
import com.selvono.app.main.Session;
import com.selvono.app.main.view.MainFragmentActivity;
import com.selvono.app.other.SettingActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.FilePathUtils;
import com.selvono.remind.RemindOpenHelper;
import com.selvono.xsimple.crm.formal.R;

import cn.yunzhisheng.pro.USCRecognizer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

import stubserver.CrmServer;

import static com.selvono.app.web.WebScreensTest.idle;
import static com.selvono.app.web.WebScreensTest.kndfunc;
import static com.selvono.app.web.WebScreensTest.lastUrl;
import static com.selvono.app.web.WebScreensTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kndfunc bridge on a web screen, called as a page calls it, with the stub server behind it. */
@RunWith(RobolectricTestRunner.class)
public class KndFuncTest {
    /**
     * Base of the stub server's REST routes, used as the start of each reqURL.
     */
    private static final String API = "https://app.crm.example/crm-web/v1/";

    private WebViewActivity screen;
    private KndFunc knd;

    /**
     * Opens the web screen and takes the bridge object bound to it; screen and knd are shared by
     * every test method.
     */
    private void open() throws Exception {
        screen = WebScreensTest.open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("htmlPath", WebScreensTest.webPackage() + "#/home"));
        knd = kndfunc(screen);
    }

    /** Waits for the page to be called back by the function and returns the value it was given. */
    private String answer(String function) throws Exception {
        // Polls until the last URL calls the function with a quoted string, then strips the prefix
        // and the closing "');". For example "javascript:KND.get('{x}');" gives "{x}".
        // String.valueOf turns a missing URL into "null", so polling does not fail before the
        // first load. Callbacks called without a quoted string, such as "KND.no();", cannot be
        // read with this.
        String prefix = "javascript:" + function + "('";
        assertTrue(function, Session.until(() -> String.valueOf(lastUrl(screen)).startsWith(prefix)));
        String url = lastUrl(screen);
        return url.substring(prefix.length(), url.length() - "');".length());
    }

    @Test
    public void theLoginInfoAndTheRequestProxyAnswerFromTheServer() throws Exception {
        // The user must be logged in before open so the bridge has login info to report.
        Session.logIn("zhangsan", "123456");
        open();
        knd.getLoginInfo("{}");
        JSONObject user = new JSONObject(answer("KND.NativeCb.setLoginInfo"));
        assertEquals("50001", user.getString("staffId"));
        assertEquals("李四", user.getString("superName"));
        assertEquals("zhangsan", user.getJSONObject("data").getString("loginName"));
        assertTrue(lastUrl(screen).contains("\"host\":\"https://")); // JSON's "\/" written as "/"

        // reqInterfaceProxy takes reqURL, reqType, a body or datas object, and success or failure
        // callbacks; the seeded unread count is 2.
        knd.reqInterfaceProxy("{\"reqURL\":\"" + API + "messages/unread\",\"reqType\":\"get\",\"sCallback\":\"KND.get\"}");
        assertEquals("2", new JSONObject(answer("KND.get")).getJSONObject("data").getString("taskCount"));

        // The body is a JSON string holding profileValue; the server echoes the saved fid.
        knd.reqInterfaceProxy("{\"reqURL\":\"" + API + "profiles/my_general_functions\",\"reqType\":\"post\","
                + "\"body\":\"{\\\"profileValue\\\":[{\\\"fid\\\":\\\"f202\\\"}]}\",\"sCallback\":\"KND.saved\"}");
        assertEquals("f202", new JSONObject(answer("KND.saved")).getJSONArray("data").getString(0));

        // Sending the same route datas without profileValue makes the server refuse, and the
        // failure callback gets status "error" with a message naming profileValue.
        knd.reqInterfaceProxy("{\"reqURL\":\"" + API + "profiles/my_general_functions\",\"reqType\":\"post\","
                + "\"datas\":{\"fid\":\"f202\"},\"fCallback\":\"KND.refused\"}");
        JSONObject refused = new JSONObject(answer("KND.refused"));
        assertEquals("error", refused.getString("status"));
        assertTrue(refused.getString("msg"), refused.getString("msg").contains("profileValue"));
        // the server's message quotes the day it can't read: the page still gets one whole string
        knd.reqInterfaceProxy("{\"reqURL\":\"" + API + "my_schedules/today?today=tomorrow\",\"reqType\":\"get\",\"fCallback\":\"KND.badDay\"}");
        String literal = answer("KND.badDay");
        // The literal must be only non-quote, non-backslash characters or backslash escapes, so no
        // bare single quote ends the script string early; removing the escapes gives parseable
        // JSON.
        assertTrue(literal, literal.matches("([^'\\\\]|\\\\.)*"));
        assertTrue(new JSONObject(literal.replaceAll("\\\\(.)", "$1")).getString("msg").contains("'tomorrow'"));

        String tomorrow = LocalDate.now().plusDays(1).toString();
        // A PUT with datas moves schedule 7001 to tomorrow's ISO date on the server.
        knd.reqInterfaceProxy("{\"reqURL\":\"" + API + "my_schedules/7001/newday\",\"reqType\":\"put\","
                + "\"datas\":{\"newday\":\"" + tomorrow + "\"},\"sCallback\":\"KND.moved\"}");
        answer("KND.moved");
        assertEquals(tomorrow, CrmServer.state().find("schedules", "myScheduleId", "7001").getString("date"));

        String delete = "{\"reqURL\":\"" + API + "my_schedules/7001\",\"reqType\":\"delete\",\"sCallback\":\"KND.deleted\","
                + "\"fCallback\":\"KND.notDeleted\"}";
        knd.reqInterfaceProxy(delete);
        answer("KND.deleted");
        // The second delete of the same id fails, and the failure message names 7001.
        knd.reqInterfaceProxy(delete);
        assertTrue(answer("KND.notDeleted").contains("7001"));

        String menus = "{\"reqURL\":\"" + API + "menus/getAppModuleAndFunctionList\",\"reqType\":\"get\","
                + "\"sCallback\":\"KND.menus\",\"nativeDecode\":\"%s\"}";
        // nativeDecode "1" leaves data as a string, while "0" gives a decoded object that has
        // moduleList.
        knd.reqInterfaceProxy(String.format(menus, "1"));
        assertTrue(new JSONObject(answer("KND.menus")).get("data") instanceof String);
        knd.reqInterfaceProxy(String.format(menus, "0").replace("KND.menus", "KND.menusDecoded"));
        assertTrue(new JSONObject(answer("KND.menusDecoded")).getJSONObject("data").has("moduleList"));

        // An empty reqURL is answered on the failure callback; unparseable JSON only toasts, since
        // no callback can be read from it.
        knd.reqInterfaceProxy("{\"reqURL\":\"\",\"fCallback\":\"KND.noUrl\"}");
        assertEquals(string(R.string.html_address_is_null), new JSONObject(answer("KND.noUrl")).getString("msg"));
        knd.reqInterfaceProxy("{reqURL");
        assertEquals(string(R.string.js_parameter_error_txt), ShadowToast.getTextOfLatestToast());

        // Resets toasts so the count of 0 shows a found staff member raises none.
        ShadowToast.reset();
        knd.checkBook("{\"userId\":\"50002\",\"sCallback\":\"KND.staff\"}");
        assertEquals("李四", new JSONObject(answer("KND.staff")).getString("name"));
        assertEquals(0, ShadowToast.shownToastCount());
        // An unknown userId is reported by a toast that names it, not by the callback.
        knd.checkBook("{\"userId\":\"59999\",\"sCallback\":\"KND.noStaff\"}");
        assertTrue(Session.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("59999")));

        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the proxy answers its failure callback with
        // net_unavailable_prompt, and checkNetwork answers "false/", where nothing follows the
        // slash.
        shadowOf(cm).setActiveNetworkInfo(null);
        knd.reqInterfaceProxy("{\"reqURL\":\"" + API + "messages/unread\",\"fCallback\":\"KND.offline\"}");
        assertEquals(string(R.string.net_unavailable_prompt), new JSONObject(answer("KND.offline")).getString("msg"));
        knd.checkNetwork("{\"sCallback\":\"KND.net\"}");
        assertEquals("false/", answer("KND.net"));
    }

    @Test
    public void countNewsShowsOnTheMainScreensFunctionBadges() throws Exception {
        MainFragmentActivity main = Session.logIn("zhangsan", "123456");
        GridView work = main.findViewById(R.id.nihao);
        // Before any countNews call the task badge is hidden on the work grid and in the
        // applications list.
        assertEquals(View.GONE, badge(work, "任务").getVisibility());
        main.findViewById(R.id.main_tab_apps).performClick();
        ListView modules = main.findViewById(R.id.main_module_list);
        // The list fills after the tab switch, so the test polls until the task cell is laid out.
        assertTrue(Session.until(() -> badge(modules, "任务") != null));
        assertEquals(View.GONE, badge(modules, "任务").getVisibility());

        open();
        // Type 1 with shortCode taskManage and count 3 shows "3" on the task badge in the
        // applications list and, after switching back to the work tab, on the work grid.
        knd.countNews("{\"type\":\"1\",\"shortCode\":\"taskManage\",\"news\":\"3\"}");
        assertTrue(Session.until(() -> badge(modules, "任务").getVisibility() == View.VISIBLE));
        assertEquals("3", badge(modules, "任务").getText().toString());
        main.findViewById(R.id.main_tab_work).performClick();
        assertTrue(Session.until(() -> badge(work, "任务").getVisibility() == View.VISIBLE));
        assertEquals("3", badge(work, "任务").getText().toString());
        // Malformed parameters toast js_parameter_error_txt.
        knd.countNews("{shortCode");
        assertEquals(string(R.string.js_parameter_error_txt), ShadowToast.getTextOfLatestToast());
    }

    /** The badge of the function cell with this title in the applications list, once laid out. */
    private static TextView badge(ListView modules, String title) {
        // Searches each laid-out list row's item_module_grid; returns null if no row has the title
        // yet.
        for (int i = 0; i < modules.getChildCount(); i++) {
            TextView badge = badge((GridView) modules.getChildAt(i).findViewById(R.id.item_module_grid), title);
            if (badge != null) {
                return badge;
            }
        }
        return null;
    }

    /** The badge of the function cell with this title in a grid of functions, once laid out. */
    private static TextView badge(GridView grid, String title) {
        // Only laid-out children are checked, so this returns null until the grid has drawn its
        // cells; the cell is matched by its title text and its newimage view is returned.
        for (int j = 0; j < grid.getChildCount(); j++) {
            View cell = grid.getChildAt(j);
            if (title.equals(((TextView) cell.findViewById(android.support.v4.R.id.text)).getText().toString())) {
                return cell.findViewById(R.id.newimage);
            }
        }
        return null;
    }

    @Test
    public void phoneMessagesAndMailGoToTheirApps() throws Exception {
        open();
        // An empty number toasts; one number dials directly; two comma-separated numbers open a
        // choice dialog with 2 items.
        knd.openPhone("{\"phoneNum\":\"\"}");
        assertEquals(string(R.string.phone_is_null), ShadowToast.getTextOfLatestToast());
        knd.openPhone("{\"phoneNum\":\"13800000001\"}");
        assertEquals(Uri.parse("tel:13800000001"), shadowOf(screen).getNextStartedActivity().getData());
        knd.openPhone("{\"phoneNum\":\"13800000001,0755-0000001\"}");
        idle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, choice.getListView().getAdapter().getCount());

        // Comma-separated recipients become an smsto URI joined by semicolons, and the message
        // goes in sms_body.
        knd.openMsg("{\"to\":\"13800000001,13800000002\",\"message\":\"明天见\"}");
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Uri.parse("smsto:13800000001;13800000002"), sms.getData());
        assertEquals("明天见", sms.getStringExtra("sms_body"));

        // The attachment is written to a file from its Base64, and the mail intent inside the
        // chooser points EXTRA_STREAM at it; reading the file back gives the original text.
        String base64 = Base64.getEncoder().encodeToString("报价单".getBytes("UTF-8"));
        knd.openEmail("{\"recemail\":\"a@mail.example\",\"emailtitle\":\"报价\",\"emailcontent\":\"见附件\","
                + "\"attachmentName\":\"offer.txt\",\"attachmentBase64\":\"" + base64 + "\"}");
        assertTrue(Session.until(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("a@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        File attached = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("报价单", new String(Files.readAllBytes(attached.toPath()), "UTF-8"));
        // A name containing "../" gets no attachment at all.
        knd.openEmail("{\"recemail\":\"a@mail.example\",\"attachmentName\":\"../../offer.txt\",\"attachmentBase64\":\"" + base64 + "\"}");
        assertTrue(Session.until(() -> shadowOf(screen).peekNextStartedActivity() != null));
        mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void pagesOpenOtherPagesScreensAndLeave() throws Exception {
        open();
        knd.toUrl("{\"type\":\"local\",\"url\":\"/sdcard/help.html\"}");
        Intent local = shadowOf(screen).getNextStartedActivity();
        assertEquals("file:///sdcard/help.html", local.getStringExtra("htmlPath"));
        assertTrue(local.getBooleanExtra("isService", true));
        knd.toUrl("{\"url\":\"https://app.crm.example/help.html\"}");
        // The default true means isService must be set to false explicitly for a non-local URL.
        assertFalse(shadowOf(screen).getNextStartedActivity().getBooleanExtra("isService", true));

        // With no file under the default unzip dir the call only toasts html_address_is_null2.
        knd.goView_experience("{\"url\":\"demo/index.html\"}");
        assertEquals(string(R.string.html_address_is_null2), ShadowToast.getTextOfLatestToast());
        File demo = new File(FilePathUtils.getInstance().getDefaultUnzipFile(), "demo/index.html");
        demo.getParentFile().mkdirs();
        Files.write(demo.toPath(), "<html></html>".getBytes());
        // Once the file exists, the call opens it with sCallback and param joined as
        // "KND.show(1)"; without an sCallback it passes "setLoginInfos".
        knd.goView_experience("{\"url\":\"demo/index.html\",\"sCallback\":\"KND.show\",\"param\":\"1\"}");
        Intent experience = shadowOf(screen).getNextStartedActivity();
        assertEquals("file://" + demo.getPath(), experience.getStringExtra("htmlPath"));
        assertEquals("KND.show(1)", experience.getStringExtra("sCallback"));
        knd.goView_experience("{\"url\":\"demo/index.html\"}");
        assertEquals("setLoginInfos", shadowOf(screen).getNextStartedActivity().getStringExtra("sCallback"));

        knd.toSet();
        assertEquals(SettingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A connected Wi-Fi network; mTypeName is set by reflection so its type name reads "WIFI".
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as a device names it
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Type "nettype" answers only the type name; the default answers connected state and type
        // joined by a slash, "true/WIFI".
        knd.checkNetwork("{\"type\":\"nettype\",\"sCallback\":\"KND.type\"}");
        assertEquals("WIFI", answer("KND.type"));
        knd.checkNetwork("{\"sCallback\":\"KND.state\"}");
        assertEquals("true/WIFI", answer("KND.state"));

        // setAccountData calls its callback with no arguments and sets RESULT_CODE_SEARCH with the
        // account's fields, but leaves the screen open; goBack is what finishes it.
        knd.setAccountData("{\"id\":\"9001\",\"name\":\"示例客户A\",\"longitude\":\"113.9\",\"latitude\":\"22.5\",\"sCallback\":\"KND.picked\"}");
        idle();
        assertEquals("javascript:KND.picked();", lastUrl(screen));
        assertEquals(KndFunc.RESULT_CODE_SEARCH, shadowOf(screen).getResultCode());
        assertEquals("示例客户A", shadowOf(screen).getResultIntent().getStringExtra("name"));
        assertFalse(screen.isFinishing());
        knd.goBack();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alertsContactsRemindersAndLogOut() throws Exception {
        // Registers the PhoneBook provider under the contacts authority, so the bridge's contact
        // inserts and queries reach it.
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        open();
        knd.showAlert("{\"title\":\"删除\",\"content\":\"确定删除？\",\"confirmLab\":\"删除\",\"cancelLab\":\"取消\","
                + "\"confirm\":\"KND.yes\",\"cancel\":\"KND.no\"}");
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm label is set on the positive button; pressing the negative one calls the
        // cancel callback with no arguments.
        assertEquals("删除", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("javascript:KND.no();", lastUrl(screen));

        // An empty mobile is allowed when a phone is given; the phone's space is gone when the
        // contact is read back.
        knd.insertContact("{\"id\":\"1\",\"name\":\"王五\",\"mobile\":\"\",\"phone\":\"0755 0000003\",\"sCallback\":\"KND.added\"}");
        assertEquals(string(R.string.contact_add_success), answer("KND.added"));
        knd.insertContact("{\"name\":\"O'Neil\",\"mobile\":\"13900000009\",\"sCallback\":\"KND.added2\"}");
        answer("KND.added2");
        knd.getContacts("{\"name\":\"王\",\"sCallback\":\"KND.found\"}");
        assertEquals("[{\"name\":\"王五\",\"phone\":\"07550000003\"}]", answer("KND.found"));
        knd.getContacts("{\"phone\":\"139\",\"sCallback\":\"KND.quoted\"}");
        // The apostrophe comes back escaped as \' so it stays inside the single-quoted script
        // string.
        assertEquals("[{\"name\":\"O\\'Neil\",\"phone\":\"13900000009\"}]", answer("KND.quoted"));

        // 7009 alerts 15 minutes before 09:30, which gives 09:15. 7010 has scheduleType 1 and a
        // date only, so it alarms at 08:00 and its description gets 生日 appended. 7011 has isAlert
        // "0" and stores no row, so the table holds 2 rows.
        knd.remind("{\"id\":\"7009\",\"startTime\":\"2030-05-01 09:30\",\"subject\":\"拜访\",\"isAlert\":\"1\",\"alertMinutes\":\"15\"}");
        knd.remind("{\"id\":\"7010\",\"startTime\":\"1990-05-02\",\"subject\":\"张三\",\"isAlert\":\"1\",\"alertMinutes\":\"0\",\"scheduleType\":\"1\"}");
        knd.remind("{\"id\":\"7011\",\"startTime\":\"2030-05-01 09:30\",\"isAlert\":\"0\"}");
        try (Cursor c = new RemindOpenHelper(screen).getReadableDatabase()
                .rawQuery("select id, alarmTime, description from remind_event order by id", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("2030-05-01 09:15 拜访", c.getString(1) + " " + c.getString(2));
            c.moveToNext();
            assertEquals("1990-05-02 08:00 张三生日", c.getString(1) + " " + c.getString(2));
        }

        // isOutLogin is set true first, so the check below shows exitApp clears it; a dialog must
        // also be showing.
        PreferenceUtils.getInstance().putBoolen("isOutLogin", true);
        knd.exitApp();
        idle();
        assertFalse(PreferenceUtils.getInstance().getBoolean("isOutLogin", true));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void otaAppDownloadsTheNewVersionAndInstallsIt() throws Exception {
        Session.fresh();
        open();
        // The download ends by starting an install intent with the package-archive MIME type, so
        // the test polls until an activity start is queued.
        knd.otaApp("{\"url\":\"https://app.crm.example/apk/crm.apk\",\"appname\":\"crm\",\"version\":\"1.0.1\"}");
        assertTrue(Session.until(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        knd.otaApp("{url");
        assertEquals(string(R.string.js_parameter_error_txt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theVoiceKeyAnswersThePageThatAskedForIt() throws Exception {
        open();
        // showKeyboard records the page's callback, and the keyboard's voice key then starts
        // AccessCloundVolActivity.
        knd.showKeyboard("{\"sCallback\":\"KND.voice\"}");
        screen.findViewById(R.id.keyboardtop_cloundvol).performClick();
        Intent voice = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccessCloundVolActivity.class.getName(), voice.getComponent().getClassName());
        // The system property supplies the recognizer's result and is cleared in finally, so it
        // cannot reach later tests.
        System.setProperty(USCRecognizer.RESULT_PROPERTY, "明天拜访客户");
        try {
            AccessCloundVolActivity speech = Robolectric.buildActivity(AccessCloundVolActivity.class, voice).setup().get();
            speech.findViewById(R.id.record).performClick();
            assertTrue(Session.until(speech::isFinishing));
        } finally {
            System.clearProperty(USCRecognizer.RESULT_PROPERTY);
        }
        // The result is passed as a script object, not a quoted string, so it is compared whole
        // instead of read through answer.
        assertEquals("javascript:KND.voice({\"result\":\"明天拜访客户\"});", lastUrl(screen));
    }

    @Test
    public void goUploadShrinksAPictureOfHalfAMegabyteOrMore() throws Exception {
        Session.fresh();
        open();
        File picture = new File(FilePathUtils.getInstance().getDefaultImagePath(), "big.png");
        // Seeded random RGB noise compresses poorly: 600x400 pixels at 3 bytes each is 720,000 raw
        // bytes, so the PNG lands between 512 KiB (524,288) and 1 MiB (1,048,576).
        BufferedImage noise = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(7);
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 400; y++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(noise, "png", picture);
        long size = picture.length();
        assertTrue(size > 512 * 1024 && size < 1024 * 1024);
        knd.goUpload("{\"url\":\"https://app.crm.example/cloud/client/mobileFileManager\",\"filePath\":\"" + picture + "\"}");
        // goUpload rewrites the picture in place, so the same file must now be smaller.
        assertTrue(picture.length() < size);
    }
}
