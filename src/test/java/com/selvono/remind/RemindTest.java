/*
 * Exercises the reminder flow end to end under Robolectric. bridge() logs in and opens the
 * schedule page, so reminders are stored through the page's JavaScript bridge, and RemindUtil is
 * read back to see what was stored under which alarm minute. RemindService is built and started by
 * hand from the intents the app queued. Tests that start the service keep it in the shared field
 * so the @After step can cancel its timer. That step also puts back the default time zone, which
 * the first test replaces to move the clock.
 */
package com.selvono.remind;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.selvono.access.js.KndFunc;
import com.selvono.app.main.Session;
import com.selvono.app.other.WebViewActivity;
import com.selvono.app.other.WelcomeActivity;
import com.selvono.remind.entity.RemindEvent;
import com.selvono.xsimple.crm.formal.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local reminders: set through the web bridge, kept in remind.db, posted by RemindService in their minute. */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved before any test runs so stopTimer can put it back after the clock-moving test replaces
     * the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set only by tests that build a RemindService; it stays null otherwise, which makes stopTimer
     * skip the cancel.
     */
    private RemindService service;

    @After
    public void stopTimer() throws Exception {
        TimeZone.setDefault(zone);
        if (service != null) {
            // The service's Timer is a private field, read by reflection; cancelling it ends its
            // scheduled runs so they cannot post notifications during later tests.
            Field timer = RemindService.class.getDeclaredField("timer");
            timer.setAccessible(true);
            ((Timer) timer.get(service)).cancel();
        }
    }

    private static String minute(long millis) {
        // Formats in the default time zone in force at the call and drops the seconds: 10:00:20
        // gives "...10:00", and once the zone is moved the same instant gives a different minute.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    /** The bridge of a page opened after a log-in (the page's cookie is the session's). */
    private static KndFunc bridge() throws Exception {
        Session.logIn("zhangsan", "123456");
        Intent page = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("htmlPath", "file:///crm/index.html#/schedule");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // "kndfunc" is the name under which the page's WebView exposes the bridge; the shadow
        // hands back that registered object, so the calls below run the app's bridge code
        // directly, with no JavaScript involved.
        return (KndFunc) shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("kndfunc");
    }

    private Intent next() {
        // Robolectric records startService calls instead of running them. Each call here consumes
        // queued intents and skips any that are for other services, giving null once no
        // RemindService intent is left.
        Intent next = shadowOf(app).getNextStartedService();
        while (next != null && !RemindService.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(app).getNextStartedService();
        }
        return next;
    }

    @Test
    public void aReminderSetAMinuteAheadIsPostedWhenTheClockMovesOnAndItsTapOpensTheApp() throws Exception {
        KndFunc bridge = bridge();
        // far enough from the minute's end that the service's first run (3 s) stays in it
        while (Calendar.getInstance().get(Calendar.SECOND) > 45) {
            Thread.sleep(500);
        }
        long now = System.currentTimeMillis();
        // The reminder starts 16 minutes ahead with a 15-minute alert, so its alarm falls one
        // minute ahead: at 10:00:20 startTime is "10:16" and the alarm minute is "10:01".
        String alarm = minute(now + 60_000);
        bridge.remind("{\"id\":\"7001\",\"startTime\":\"" + minute(now + 16 * 60_000) + "\",\"subject\":\"拜访示例客户A\","
                + "\"isAlert\":\"1\",\"alertMinutes\":\"15\",\"scheduleType\":\"0\"}");
        assertEquals(1, RemindUtil.getRemindEvents(app, alarm).size());

        // Storing a reminder queues a start of RemindService, which the test must find and run by
        // hand.
        Intent started = next();
        assertNotNull(started);
        service = Robolectric.buildService(RemindService.class, started).create().startCommand(0, 1).get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Session.settle(3500);
        // After the first run the alarm minute is still ahead, so nothing is posted and the event
        // stays stored.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1, RemindUtil.getRemindEvents(app, alarm).size());

        // the device's clock moves on into the reminder's minute: a zone change, which TimeChangedReceiver hears
        long jump = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(alarm).getTime() + 30_000 - System.currentTimeMillis();
        // jump is the time from now to 30 s into the alarm minute: 70 000 ms at 10:00:20 for
        // 10:01. Adding it to the zone's offset makes the default zone's wall clock read 10:01:30
        // while the system millis stay put.
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + (int) jump, "moved"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        Session.settle(10);
        // The receiver's restart is again only queued; feeding it to the same instance with a new
        // start id makes the service check the time once more.
        Intent restarted = next();
        assertNotNull(restarted);
        service.onStartCommand(restarted, 0, 2);
        assertTrue(Session.until(() -> shadowOf(notifications).size() == 1));
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
        assertEquals("拜访示例客户A", shadowOf(n).getContentText().toString());
        // Posting removes the event, so the alarm minute no longer finds it.
        assertEquals(0, RemindUtil.getRemindEvents(app, alarm).size());
        // The notification's PendingIntent keeps the intent that a tap would start.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void aDestroyedServicePostsNothingMore() throws Exception {
        while (Calendar.getInstance().get(Calendar.SECOND) > 45) {
            Thread.sleep(500);
        }
        // Destroyed before any event exists; the field is still set so stopTimer cancels its timer
        // as well.
        service = Robolectric.buildService(RemindService.class).create().startCommand(0, 1).destroy().get();
        // This event's alarm is the current minute, so a running service would post it during the
        // 3.5 s settle.
        RemindUtil.addRemindEvent(app, event("5", minute(System.currentTimeMillis())));
        Session.settle(3500);
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aBirthdayIsRemindedFromEightOnItsDayAndWithoutAlertNothingIsKept() throws Exception {
        KndFunc bridge = bridge();
        // A birthday (scheduleType 1) has a date only. Counting from 08:00 on that day, a
        // 30-minute alert gives the alarm minute 07:30, and the description becomes the subject
        // plus "生日".
        bridge.remind("{\"id\":\"7005\",\"startTime\":\"2030-05-20\",\"subject\":\"王经理\",\"isAlert\":\"1\","
                + "\"alertMinutes\":\"30\",\"scheduleType\":\"1\"}");
        List<RemindEvent> events = RemindUtil.getRemindEvents(app, "2030-05-20 07:30");
        assertEquals(1, events.size());
        assertEquals("王经理生日", events.get(0).getDescription());
        // isAlert "0" stores no reminder for that start time.
        bridge.remind("{\"id\":\"7002\",\"startTime\":\"2030-05-20 14:00\",\"isAlert\":\"0\",\"alertMinutes\":\"0\"}");
        assertEquals(0, RemindUtil.getRemindEvents(app, "2030-05-20 14:00").size());
        // With no subject the description falls back to "日程提醒", and a 0-minute alert fires at the
        // start minute itself.
        bridge.remind("{\"id\":\"7003\",\"startTime\":\"2030-05-20 14:00\",\"isAlert\":\"1\",\"alertMinutes\":\"0\"}");
        assertEquals("日程提醒", RemindUtil.getRemindEvents(app, "2030-05-20 14:00").get(0).getDescription());
    }

    private static RemindEvent event(String id, String alarmTime) {
        RemindEvent e = new RemindEvent();
        e.setId(id);
        e.setAlarmTime(alarmTime);
        e.setDescription("d" + id);
        return e;
    }

    private List<String> ids(String alarmTime) {
        List<String> out = new ArrayList<>();
        for (RemindEvent e : RemindUtil.getRemindEvents(app, alarmTime)) {
            out.add(e.getId());
        }
        return out;
    }

    @Test
    public void eventsMatchTheirExactMinuteOneAnIdAndExpireOnceTheirMinuteHasBegun() {
        long now = System.currentTimeMillis();
        String past = minute(now - 60_000);
        String future = minute(now + 120_000);
        // A minute counts as expired once it has begun, so the current minute is expired too; a
        // string that does not parse as a minute is not expired.
        assertTrue(RemindUtil.isExpire(past));
        assertTrue(RemindUtil.isExpire(minute(now)));
        assertFalse(RemindUtil.isExpire(future));
        assertFalse(RemindUtil.isExpire("soon"));

        // Ids are unique: the later event with id "1" replaces the earlier one, and the event with
        // an empty id is not stored. So the past minute keeps only "2", and the future one holds
        // "3" then "1" in the order added.
        RemindUtil.addRemindEvents(app, new ArrayList<>(Arrays.asList(event("1", past), event("2", past),
                event("3", future), event("", past), event("1", future))));
        assertEquals(Arrays.asList("2"), ids(past));
        assertEquals(Arrays.asList("3", "1"), ids(future));
        // Lookup needs the exact minute string; the date alone matches nothing.
        assertEquals(Arrays.asList(), ids(future.substring(0, 10)));

        RemindUtil.addRemindEvent(app, event("4", past));
        // Removes every expired event, here "2" and "4", and leaves the future ones.
        RemindUtil.clearExpireRemindEvent(app);
        assertEquals(Arrays.asList(), ids(past));
        assertEquals(Arrays.asList("3", "1"), ids(future));
        // The first argument may be null here; only the event with id "3" is removed.
        RemindUtil.delAlarm(null, app, "3");
        assertEquals(Arrays.asList("1"), ids(future));
        RemindUtil.clearAllRemindEvent(app);
        assertEquals(Arrays.asList(), ids(future));
    }
}
