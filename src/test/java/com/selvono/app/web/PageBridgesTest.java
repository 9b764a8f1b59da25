/*
 * Drives the two JavaScript bridges on a web screen's WebView, calendarfunc and sqLitefunc, by
 * calling their methods with the JSON a page would pass. Each answer is read back as the last URL
 * the WebView loaded. Before each test, open starts a new WebViewActivity on the unpacked web
 * package. bridge then fetches an interface by its registered name through the Robolectric WebView
 * shadow. pick runs one picker round trip: it waits out the double-tap guard, calls setKndTime,
 * confirms the dialog if one opened, and idles so the callback reaches the WebView.
 */
package com.selvono.app.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.selvono.access.js.CalendarFunc;
import com.selvono.access.js.SQLiteFunc;
import com.selvono.app.other.WebViewActivity;
import com.selvono.data.db.DbOpenHelper;
import com.selvono.widget.DateTimePickerDialog;
import com.selvono.xsimple.crm.formal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static com.selvono.app.web.WebScreensTest.idle;
import static com.selvono.app.web.WebScreensTest.lastUrl;
import static com.selvono.app.web.WebScreensTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** calendarfunc and sqLitefunc on a web screen, called as a page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgesTest {
    /**
     * Set anew by open before each test; both bridges are looked up on this screen's WebView.
     */
    private WebViewActivity screen;

    @Before
    public void open() throws Exception {
        // The hash route follows the package's index page, and WebScreensTest.open idles the
        // looper after setup, so the page load has been requested before a test runs.
        screen = WebScreensTest.open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("htmlPath", WebScreensTest.webPackage() + "#/home"));
    }

    private Object bridge(String name) {
        // Returns the object the activity registered under this name, as the shadow recorded it;
        // callers cast calendarfunc to CalendarFunc and sqLitefunc to SQLiteFunc.
        return shadowOf((WebView) screen.findViewById(R.id.webview)).getJavascriptInterface(name);
    }

    /** Picks a time as the page asks and returns the dialog's answer (null when no dialog opened). */
    private String pick(String json) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the double-tap guard
        // Dialogs are compared by identity: if setKndTime rejects its input, the latest dialog is
        // still the previous one (or null), so pick returns null and the caller checks the toast
        // instead.
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CalendarFunc) bridge("calendarfunc")).setKndTime(json);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == before) {
            return null;
        }
        // Only a showing DateTimePickerDialog counts as an opened picker.
        assertTrue(dialog instanceof DateTimePickerDialog && dialog.isShowing());
        // Confirming without touching the wheels accepts the initial time, so the answer is
        // initDTime as the bridge formats or clamps it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The answer is a javascript: URL calling sCallback with a JSON of result and tagID.
        return lastUrl(screen);
    }

    @Test
    public void setKndTimeAnswersInThePagesFormatWithinItsLimits() {
        // Format yyyy/MM/dd with initDTime 2026/03/05 answers 2026-03-05, written with dashes, and
        // echoes tagID start.
        assertEquals("javascript:KND.time('{\"result\":\"2026-03-05\",\"tagID\":\"start\"}')",
                pick("{\"tagID\":\"start\",\"sCallback\":\"KND.time\",\"format\":\"yyyy/MM/dd\",\"initDTime\":\"2026/03/05\"}"));
        // A time-only format keeps hours and minutes: 09:30 in, 09:30 out.
        assertEquals("javascript:KND.time('{\"result\":\"09:30\",\"tagID\":\"t\"}')",
                pick("{\"tagID\":\"t\",\"sCallback\":\"KND.time\",\"format\":\"HH:mm\",\"initDTime\":\"09:30\"}"));
        // With no format, date and minutes are answered; initDTime 20:10 is later than kndMaxTime
        // 18:00, so the confirmed value is clamped down to 2026-03-05 18:00.
        assertEquals("javascript:KND.time('{\"result\":\"2026-03-05 18:00\",\"tagID\":\"end\"}')",
                pick("{\"tagID\":\"end\",\"sCallback\":\"KND.time\",\"initDTime\":\"2026-03-05 20:10\","
                        + "\"kndMaxTime\":\"2026-03-05 18:00\",\"kndMinTime\":\"2026-03-01 08:00\"}"));

        // Max 2026-01 is earlier than min 2026-02, yet the picker still opens on 2026-03 and
        // answers it unchanged, while a toast reports the bad limits.
        assertEquals("javascript:KND.time('{\"result\":\"2026-03\",\"tagID\":\"m\"}')",
                pick("{\"tagID\":\"m\",\"sCallback\":\"KND.time\",\"format\":\"yyyy-MM\",\"initDTime\":\"2026-03\","
                        + "\"kndMaxTime\":\"2026-01\",\"kndMinTime\":\"2026-02\"}"));
        assertEquals(string(R.string.format_time_error), ShadowToast.getTextOfLatestToast());
        // Limits written with dots don't parse, so no picker opens and the toast is the parameter
        // error rather than the time-format one.
        assertNull(pick("{\"sCallback\":\"KND.time\",\"kndMaxTime\":\"2026.03.05\",\"kndMinTime\":\"2026.03.01\"}"));
        assertEquals(string(R.string.js_parameter_error_txt), ShadowToast.getTextOfLatestToast());

        // Malformed JSON opens no picker either.
        assertNull(pick("{tagID"));
        assertEquals(string(R.string.js_parameter_error_txt), ShadowToast.getTextOfLatestToast());
        // Lets the guard window pass so the first of the two calls below is accepted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((CalendarFunc) bridge("calendarfunc")).setKndTime("{\"sCallback\":\"KND.time\"}");
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CalendarFunc) bridge("calendarfunc")).setKndTime("{\"sCallback\":\"KND.time\"}");
        assertSame(first, ShadowDialog.getLatestDialog()); // a double tap opens one picker
    }

    @Test
    public void sqLitefuncRunsThePagesStatementsOnTheAppDatabase() {
        SQLiteFunc sql = (SQLiteFunc) bridge("sqLitefunc");
        // A statement with no result set answers sCallback with the string 'true'.
        sql.execute("{\"sql\":\"create table page_note (id integer primary key, body text)\",\"sCallback\":\"KND.ok\"}");
        idle();
        assertEquals("javascript:KND.ok('true')", lastUrl(screen));
        // params holds strings; the second one contains brackets, a comma and quotes, to check
        // that it is stored as one text value.
        sql.execute("{\"sql\":\"insert into page_note values (?, ?)\",\"params\":[\"1\",\"[a, \\\"b\\\"]\"],\"sCallback\":\"KND.ok\"}");
        // Here params is a string holding a JSON array rather than an array; it binds as well.
        sql.executeQuery("{\"sql\":\"select body from page_note where id = ?\",\"params\":\"[1]\",\"sCallback\":\"KND.rows\"}");
        // One idle covers both calls; only the query's answer is checked because it was loaded
        // last.
        idle();
        // the JS string literal gives the page the JSON text itself, escapes and all
        assertEquals("javascript:KND.rows('[{\"body\":\"[a, \\\\\"b\\\\\"]\"}]')", lastUrl(screen));

        // sql and params are parallel arrays, statement i binding params[i]; %s sets the second
        // insert's id, so "1" repeats the row already stored and "3" is new.
        String both = "{\"sql\":[\"insert into page_note values (?, ?)\",\"insert into page_note values (?, ?)\"],"
                + "\"params\":[[\"2\",\"x\"],[\"%s\",\"y\"]],\"sCallback\":\"KND.ok\",\"fCallback\":\"KND.failed\"}";
        // Id 1 exists, so the second insert breaks the primary key and fCallback receives the
        // SQLite message naming UNIQUE.
        sql.executeSqls(String.format(both, "1"));
        idle();
        assertTrue(lastUrl(screen), lastUrl(screen).startsWith("javascript:KND.failed('") && lastUrl(screen).contains("UNIQUE"));
        // After the failed batch no transaction is left open on the app's shared database.
        assertFalse(DbOpenHelper.getInstance(screen).getWritableDatabase().inTransaction());
        sql.executeSqls(String.format(both, "3"));
        sql.executeQuery("{\"sql\":\"select id, body from page_note where id > 1 order by id\",\"sCallback\":\"KND.rows\"}");
        idle();
        // Only ids 2 and 3 are listed: the first batch's row 2 was rolled back with it, so the
        // second batch inserted 2 again; integer ids come back as strings.
        assertEquals("javascript:KND.rows('[{\"id\":\"2\",\"body\":\"x\"},{\"id\":\"3\",\"body\":\"y\"}]')", lastUrl(screen));

        // With only fCallback given, the error message names the missing table.
        sql.execute("{\"sql\":\"insert into no_table values (1)\",\"fCallback\":\"KND.failed\"}");
        idle();
        assertTrue(lastUrl(screen), lastUrl(screen).startsWith("javascript:KND.failed('") && lastUrl(screen).contains("no_table"));
        // Malformed JSON stops before any SQL runs and shows the shared parameter-error toast.
        sql.executeQuery("{sql");
        assertEquals(string(R.string.js_parameter_error_txt), ShadowToast.getTextOfLatestToast());
    }
}
