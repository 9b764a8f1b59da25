/*
 * Tests the schedule calendar after a real log-in against the stub server. open() reaches the
 * calendar through the work tab and waits for rows. ids(), row() and tap() address rows by their
 * JSON "id", pick() taps a date cell, and assertWeb checks the WebViewActivity intent a row or the
 * add button starts. Tests cover the day list and icons, switching days, the empty-day image, the
 * refresh event, the detail routes per type and their failure once the web package file is gone,
 * and voice rows that download and then play a recording.
 */
package com.selvono.app.other;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.app.StartTest;
import com.selvono.app.main.Session;
import com.selvono.app.main.view.MainFragmentActivity;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.PubConstant;
import com.selvono.xsimple.crm.formal.R;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.CrmServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The schedule calendar after a real log-in against the stub server: the day's list, its rows and their routes. */
@RunWith(RobolectricTestRunner.class)
public class MyCalendarTest {
    /**
     * Set by open(); every helper below reads it.
     */
    private MyCalendarActivity screen;

    /** Logs in and opens the calendar from the work tab's "查看日历". */
    private void open() throws Exception {
        MainFragmentActivity main = Session.logIn("zhangsan", "123456");
        // Clears earlier intents so nextScreen returns the one the calendar link starts.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.select_calender_txt).performClick();
        Intent calendar = StartTest.nextScreen(main);
        assertEquals(MyCalendarActivity.class.getName(), calendar.getComponent().getClassName());
        screen = Robolectric.buildActivity(MyCalendarActivity.class, calendar).setup().get();
        // The day's rows load asynchronously; waiting for a non-empty list makes later reads
        // stable.
        assertTrue(Session.until(() -> list().getCount() > 0));
    }

    private ListView list() {
        return (ListView) screen.findViewById(R.id.data_calendar);
    }

    /**
     * Each list item is a JSONObject; its "id" is what the tests use to address rows.
     */
    private List<String> ids() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            out.add(((JSONObject) list().getItemAtPosition(i)).optString("id"));
        }
        return out;
    }

    /**
     * Builds a fresh row view through the adapter with no recycled view, so it reflects the data
     * without relying on what is laid out on screen. An unknown id gives index -1.
     */
    private View row(String id) {
        int i = ids().indexOf(id);
        return list().getAdapter().getView(i, null, list());
    }

    /**
     * Day cells are tagged with their LocalDate. A date that is not shown gets one tap on "next",
     * so only dates up to the following page can be picked.
     */
    private void pick(LocalDate date) {
        View calendar = screen.findViewById(R.id.calendar);
        View day = calendar.findViewWithTag(date);
        if (day == null) {
            calendar.findViewById(com.example.calendarnew.R.id.next).performClick();
            day = calendar.findViewWithTag(date);
        }
        day.performClick();
    }

    /** Taps the row and returns the screen it starts (null when none). */
    private Intent tap(String id) {
        int i = ids().indexOf(id);
        list().performItemClick(row(id), i, i);
        return StartTest.nextScreen(screen);
    }

    private void assertWeb(String route, String callback, Intent started) {
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("file://" + FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html" + route,
                started.getStringExtra("htmlPath"));
        assertEquals(callback, started.getStringExtra("sCallback"));
    }

    @Test
    public void opensOnTodayThenListsAPickedDayAnEmptyDayAndReloadsOnRefresh() throws Exception {
        open();
        assertEquals(LocalDate.now().toString(), ((TextView) screen.findViewById(R.id.rili_title)).getText().toString());
        // The expected order is the screen's own: ids from both number ranges are interleaved, so
        // it is not sorted by id.
        assertEquals(Arrays.asList("7005", "8001", "7001", "8502", "7002", "8004"), ids());
        View birthday = row("7005");
        assertEquals("示例客户A王经理生日", ((TextView) birthday.findViewById(R.id.title_item)).getText().toString());
        assertEquals("全天", ((TextView) birthday.findViewById(R.id.date_item)).getText().toString());
        // The icon depends on the row's type: birthday, gift and test drawables for rows 7005,
        // 8502 and 8004.
        assertEquals(R.drawable.btn_home_birthday, shadowOf(birthday.findViewById(R.id.ic_item).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn_home_gift, shadowOf(row("8502").findViewById(R.id.ic_item).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn_home_test, shadowOf(row("8004").findViewById(R.id.ic_item).getBackground()).getCreatedFromResId());
        assertEquals("任务", ((TextView) row("8004").findViewById(R.id.zhuangtai_item)).getText().toString());

        LocalDate later = LocalDate.now().plusDays(3);
        pick(later);
        // Three days ahead holds 7010, 7011 and 7012; the title switches to that date.
        assertTrue(Session.until(() -> ids().equals(Arrays.asList("7010", "7011", "7012"))));
        assertEquals(later.toString(), ((TextView) screen.findViewById(R.id.rili_title)).getText().toString());
        assertEquals(R.drawable.btn_home_schedulek, shadowOf(row("7012").findViewById(R.id.ic_item).getBackground()).getCreatedFromResId());

        pick(LocalDate.now().plusDays(5));
        // An empty day hides the list and shows the placeholder image instead.
        assertTrue(Session.until(() -> list().getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.data_calendar_img).getVisibility());

        // A schedule is added to the stub table with day 5, the same offset as the date on screen.
        // The refresh event then makes the screen reload and show only that row.
        CrmServer.state().table("schedules").put(new JSONObject().put("myScheduleId", "7020").put("owner", "zhangsan")
                .put("subject", "新建日程").put("scheduleTypeName", "日程").put("day", 5).put("start", "08:00"));
        EventBus.getDefault().post(PubConstant.REFRESH_CALENDER_DATA);
        assertTrue(Session.until(() -> list().getVisibility() == View.VISIBLE));
        assertEquals(Arrays.asList("7020"), ids());
        assertEquals(View.GONE, screen.findViewById(R.id.data_calendar_img).getVisibility());

        // The add button opens the schedule route with the gotoNewPage callback.
        screen.findViewById(R.id.calendar_add).performClick();
        assertWeb("#/schedule", "gotoNewPage", StartTest.nextScreen(screen));
    }

    @Test
    public void eachTypeOpensItsDetailRouteOnlyWhileTheWebPackageIsThere() throws Exception {
        open();
        shadowOf(screen).clearNextStartedActivities();
        // Schedule, birthday, activity and task rows each build their own route; the activity
        // route uses the "#!" form.
        assertWeb("#/schedule/scheduleDetail/7001", "goScheduleDetail({\"id\":\"7001\"})", tap("7001"));
        assertWeb("#/schedule/birthdayDetail/7005", "goBirthdayDetail({\"id\":\"7005\"})", tap("7005"));
        assertWeb("#!/activity/detail/8502", "toDetail({\"id\":\"8502\"})", tap("8502"));
        // Row 8004 (status "任务") starts no screen.
        assertNull(tap("8004"));
        pick(LocalDate.now().plusDays(3));
        assertTrue(Session.until(() -> ids().contains("7010")));
        assertWeb("#/taskManage/detail/7010", "toDetail({\"id\":\"7010\"})", tap("7010"));
        assertWeb("#/taskManage/detail/7011", "toDetail({\"id\":\"7011\"})", tap("7011"));

        // Once index.html is deleted, routes that need it start nothing and show a toast. Rows
        // 7011 and 7012 report through different messages.
        assertTrue(new File(FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html").delete());
        assertNull(tap("7011"));
        assertEquals("文件地址为空!", ShadowToast.getTextOfLatestToast());
        assertNull(tap("7012"));
        assertEquals(screen.getString(R.string.html_address_is_null2), ShadowToast.getTextOfLatestToast());
        // Reset so the toast checked next can only come from the add button.
        ShadowToast.reset();
        screen.findViewById(R.id.calendar_add).performClick();
        assertNull(StartTest.nextScreen(screen));
        assertEquals(screen.getString(R.string.html_address_is_null2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVoiceRowDownloadsItsRecordingThenPlaysTheLocalFile() throws Exception {
        open();
        pick(LocalDate.now().plusDays(3));
        assertTrue(Session.until(() -> ids().contains("7012")));
        View voice = row("7012");
        Button play = (Button) voice.findViewById(R.id.title_item_button);
        // A voice row hides its title text and shows a play button labelled with the duration,
        // here "1″".
        assertEquals(View.GONE, voice.findViewById(R.id.title_item).getVisibility());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("1″", play.getText().toString());

        File local = new File(FilePathUtils.getInstance().getDefaultFilePath(), "voice7012.wav");
        // Deleted so the tap must download the recording first.
        local.delete();
        // Gives the shadow player a 1000 ms clip for this path, so preparing it succeeds and
        // playback ends after that time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        play.performClick();
        // The animation appears only after playback starts, and by then the download has finished.
        // The local file must then match the stub's audio byte for byte.
        assertTrue(Session.until(() -> play.getCompoundDrawables()[0] instanceof AnimationDrawable));
        assertArrayEquals(Files.readAllBytes(new File("stubs/stubserver/audio/voice7012.wav").toPath()),
                Files.readAllBytes(local.toPath()));
        assertTrue(((AnimationDrawable) play.getCompoundDrawables()[0]).isRunning());
        // After the 1000 ms clip ends, the icon returns to the stop drawable.
        assertTrue(Session.until(() -> !(play.getCompoundDrawables()[0] instanceof AnimationDrawable)));
        assertEquals(R.drawable.ic_home_voice_stop, shadowOf(play.getCompoundDrawables()[0]).getCreatedFromResId());

        // The second tap plays the file already on disk, so the animation is set at once without
        // any wait.
        play.performClick();
        assertTrue(play.getCompoundDrawables()[0] instanceof AnimationDrawable);
    }

    @Test
    public void aVoiceThePlayerCannotPrepareIsNotShownPlaying() throws Exception {
        open();
        pick(LocalDate.now().plusDays(3));
        assertTrue(Session.until(() -> ids().contains("7012")));
        Button play = (Button) row("7012").findViewById(R.id.title_item_button);
        File local = new File(FilePathUtils.getInstance().getDefaultFilePath(), "voice7012.wav");
        local.delete();
        // Makes preparing this path throw, so playback cannot start even though the download
        // succeeds.
        ShadowMediaPlayer.addException(DataSource.toDataSource(local.getAbsolutePath()), new IOException("corrupt"));
        play.performClick();
        assertTrue(Session.until(local::exists));
        // Gives the failed prepare time to be handled before checking that no animation is shown.
        Session.settle(500);
        assertFalse(play.getCompoundDrawables()[0] instanceof AnimationDrawable);
        // A retry with the file already local still does not show the row as playing.
        play.performClick();
        assertFalse(play.getCompoundDrawables()[0] instanceof AnimationDrawable);
    }
}
