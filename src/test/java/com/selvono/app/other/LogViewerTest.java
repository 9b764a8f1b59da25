/*
 * Tests the log viewer reached from the log-in screen. Six background taps turn on debug mode, and
 * a seventh opens LogActivity. Entries written through LogCatUtil and LogUtil reach both the
 * on-screen list and LogDao. The menu and the title dialog change the level and the tag filter, a
 * tapped row shows formatted detail, and the upload and clear actions act on the server's
 * logUploads table and the stored rows.
 */
package com.selvono.app.other;

import android.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.app.login.view.LoginActivity;
import com.selvono.app.main.Session;
import com.selvono.data.db.LogDao;
import com.selvono.data.PreferenceUtils;
import com.selvono.utils.LogCatUtil;
import com.selvono.utils.LogUtil;
import com.selvono.utils.Util;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubserver.CrmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The log viewer, opened by quick taps on the log-in background. */
@RunWith(RobolectricTestRunner.class)
public class LogViewerTest {

    @After
    public void stopLog() {
        // LogUtil.debug is static and is switched on by the debug-mode taps; resetting it keeps
        // later tests from logging.
        LogUtil.debug = false;
    }

    @Test
    public void theLogShowsLiveEntriesByLevelAndTagAndIsUploadedAndCleared() throws Exception {
        Session.fresh();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View background = login.findViewById(R.id.login_main_rl);
        // Six taps switch debug mode on (checked by the toast); the seventh opens the viewer.
        for (int i = 0; i < 6; i++) {
            background.performClick();
        }
        assertEquals("调试模式启动", SettingsTest.toast());
        background.performClick();
        LogActivity log = Session.follow(login, LogActivity.class);
        ListView list = log.findViewById(R.id.lv_log);

        LogCatUtil.getInstance().writeLog("https://app.crm.example/x", "", null, Map.of("Accept", "*/*"), "get",
                "{\"code\":\"200\",\"data\":{\"taskCount\":2}}");
        LogUtil.exception(new IllegalStateException("boom"));
        // Two entries are expected in both the list and the database: one request entry and one
        // exception.
        assertTrue(Session.until(() -> list.getAdapter().getCount() == 2 && new LogDao(log).load(Log.VERBOSE, "").size() == 2));

        log.findViewById(R.id.actionbar_right_btn).performClick();
        // Menu item 4 picks a level that leaves one of the two entries visible. The warning
        // written next falls below that level.
        shadowOf(SettingsTest.dialog()).clickOnItem(4);
        assertTrue(Session.until(() -> list.getAdapter().getCount() == 1));
        LogUtil.w("Net", "below the level", null);
        // A fixed wait rather than Session.until, because the expectation is that nothing changes.
        Session.settle(100);
        assertEquals(1, list.getAdapter().getCount());

        log.findViewById(R.id.actionbar_right_btn).performClick();
        // Item 0 widens the level again. Filtering by "Net" then shows two rows: the request entry
        // and the "Net" warning.
        shadowOf(SettingsTest.dialog()).clickOnItem(0);
        log.findViewById(R.id.actionbar_title).performClick();
        AlertDialog filter = SettingsTest.dialog();
        ((EditText) shadowOf(filter).getView()).setText("Net");
        SettingsTest.ok(filter);
        assertEquals("日志(Net)", ((TextView) log.findViewById(R.id.actionbar_title)).getText().toString());
        assertTrue(Session.until(() -> list.getAdapter().getCount() == 2));

        list.performItemClick(null, 0, 0);
        TextView detail = log.findViewById(R.id.tv_log);
        assertEquals(View.VISIBLE, detail.getVisibility());
        // The detail puts the method in upper case before the URL, then the headers, then the
        // response JSON re-indented with four spaces.
        assertEquals("GET https://app.crm.example/x\nheaders: {Accept=*/*}\nresponse: {\n    \"code\": \"200\",\n"
                + "    \"data\": {\n        \"taskCount\": 2\n    }\n}", detail.getText().toString());
        // Back first hides the detail pane instead of leaving the screen.
        log.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, detail.getVisibility());

        // The saved user name becomes part of the uploaded file's name,
        // package-name-device-id.log.db.
        PreferenceUtils.getInstance().putString("save_name", "zhangsan");
        log.findViewById(R.id.tv_upload).performClick();
        SettingsTest.ok(SettingsTest.dialog());
        assertTrue(Session.until(() -> CrmServer.state().rows("logUploads").size() == 1));
        JSONObject upload = CrmServer.state().rows("logUploads").get(0);
        assertEquals(log.getPackageName() + "-zhangsan-" + Util.getDevId(log) + ".log.db", upload.getString("fileName"));
        // The uploaded content starts with the SQLite header, so the database file itself is sent.
        assertTrue(upload.getString("content").startsWith("SQLite format 3"));

        log.findViewById(R.id.tv_clear).performClick();
        SettingsTest.ok(SettingsTest.dialog());
        // Clearing empties both the list and the stored rows.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, new LogDao(log).load(Log.VERBOSE, "").size());
    }
}
