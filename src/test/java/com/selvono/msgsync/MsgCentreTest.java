/*
 * Exercises MsgSyncCenter against CrmServer, whose tables (mchlSessions, mchlMessages, appActions)
 * the tests seed and inspect directly. Two static helpers are shared with the MQTT and XMPP tests.
 * logIn goes through Session and waits for the centre to report a log-in. dialogs drains every
 * started activity and keeps the AlertDialogActivity ones as uri|title|message strings. Fetches
 * are triggered the way the app triggers them, by a PUSH_MSG broadcast carrying a type, and are
 * judged by the dialogs they produce and by the acked flags left on the server rows.
 */
package com.selvono.msgsync;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.selvono.app.login.view.LoginActivity;
import com.selvono.app.main.Session;
import com.selvono.app.other.AlertDialogActivity;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.utils.PubConstant;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.CrmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message centre's log-in, log-out and message fetch, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MsgCentreTest {
    private Application app;
    private SharedPreferences sp;

    @Before
    public void fresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The centre's preferences, read to check the flags and addresses that log-in and log-out
        // write.
        sp = app.getSharedPreferences("msgSyncCenter", Context.MODE_PRIVATE);
    }

    /** Logs the user in through the log-in screen and waits for the message centre's log-in. */
    static MsgSyncCenter logIn(String name, String password) throws Exception {
        Session.logIn(name, password);
        MsgSyncCenter center = MsgSyncCenter.getInstance(RuntimeEnvironment.getApplication());
        // Returns only once isLogined is true, so callers can use the centre's user data straight
        // away.
        assertTrue(Session.until(center::isLogined));
        return center;
    }

    /** The AlertDialogActivity screens started since the last call: uri|title|message each. */
    static List<String> dialogs(Application app) {
        List<String> shown = new ArrayList<>();
        Intent it;
        // Each call empties the started-activity queue, so the next call returns only newer
        // dialogs; activities that are not dialogs are dropped.
        while ((it = shadowOf(app).getNextStartedActivity()) != null) {
            if (it.getComponent() != null && AlertDialogActivity.class.getName().equals(it.getComponent().getClassName())) {
                // A missing extra would print as null, so an expected string with empty parts
                // means the app put empty strings.
                shown.add(it.getStringExtra("uri") + "|" + it.getStringExtra("title") + "|" + it.getStringExtra("message"));
            }
        }
        return shown;
    }

    private List<String> fetch(String type, int expected) throws Exception {
        List<String> shown = new ArrayList<>();
        Intent it = new Intent(PubConstant.PUSH_MSG).putExtra("type", type);
        app.sendBroadcast(it);
        // Polls until at least the expected number of dialogs has been gathered; a timeout is not
        // checked here, and the callers' size assertions catch it.
        Session.until(() -> {
            shown.addAll(dialogs(app));
            return shown.size() >= expected;
        });
        // The extra wait and drain catch any dialog shown beyond the expected count, such as a
        // duplicate.
        Session.settle(300);
        shown.addAll(dialogs(app));
        return shown;
    }

    @Test
    public void logInStartsTheServicesAndLogOutStopsThem() throws Exception {
        MsgSyncCenter center = logIn("zhangsan", "123456");
        assertEquals("zhangsan", center.getHttpUser());
        assertEquals("1001", center.getUserId());
        // The default is true, so false proves the log-in wrote the flag.
        assertFalse(sp.getBoolean("USER_LOGOUT", true));
        assertEquals("tcp://app.crm.example:1883", sp.getString("MQTT_ADDRESS", ""));
        assertEquals("app.crm.example", sp.getString("XMPP_HOST", ""));
        assertEquals("zhangsan", sp.getString("XMPP_USERNAME", ""));
        // Waits for the log-in to schedule an alarm.
        assertTrue(Session.until(() -> shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null));
        List<String> started = new ArrayList<>();
        // Drains every started service, so the list holds all the services the log-in asked for.
        for (Intent it; (it = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(it.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(MQTTService.class.getName()));
        assertTrue(started.toString(), started.contains(MsgSyncService.class.getName()));
        // The log-in leaves exactly one session row on the server.
        assertEquals(1, CrmServer.state().table("mchlSessions").length());

        // the app's log-out ends on the log-in screen
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The server's session row must be gone before the client-side state is checked.
        assertTrue(Session.until(() -> CrmServer.state().table("mchlSessions").length() == 0));
        assertTrue(sp.getBoolean("USER_LOGOUT", false));
        assertFalse(center.isLogined());
        // Log-out leaves no alarm scheduled.
        assertEquals(null, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
    }

    @Test
    public void fetchPagesThroughTheQueueShowsEachNewMessageOnceAndAcknowledges() throws Exception {
        logIn("zhangsan", "123456");
        // Versions 10 through 21 give twelve sys messages for this user, all fetched by one
        // broadcast.
        for (int v = 10; v < 22; v++) {
            CrmServer.state().table("mchlMessages").put(new JSONObject().put("id", "s" + v).put("to", "zhangsan")
                    .put("kind", "sys").put("version", v)
                    .put("content", new JSONObject().put("type", "notice").put("message", "第" + v + "条")));
        }
        List<String> shown = fetch("sys", 12);
        assertEquals(shown.toString(), 12, shown.size());
        // Spot-checks the first and last of the twelve.
        assertTrue(shown.containsAll(List.of("||第10条", "||第21条")));
        for (JSONObject m : CrmServer.state().rows("mchlMessages")) {
            // A row must be acknowledged exactly when it is addressed to this user, so rows for
            // anyone else stay unacknowledged.
            assertEquals(m.optString("id"), "zhangsan".equals(m.optString("to")), m.optBoolean("acked"));
        }

        // the server hands the same messages out again: they are acknowledged and dropped
        for (JSONObject m : CrmServer.state().rows("mchlMessages")) {
            // Clearing acked makes the server hand the same twelve messages out again.
            m.remove("acked");
        }
        app.sendBroadcast(new Intent(PubConstant.PUSH_MSG).putExtra("type", "all"));
        assertTrue(Session.until(() -> CrmServer.state().rows("mchlMessages").stream()
                .allMatch(m -> m.optBoolean("acked") == "zhangsan".equals(m.optString("to")))));
        Session.settle(300);
        // Messages that were already shown are acknowledged again but raise no new dialog.
        assertEquals(List.of(), dialogs(app));
    }

    /**
     * The id doubles as the message text, so each of these dialogs reads ||<id>.
     */
    private static void queue(String id, String kind, int version) throws Exception {
        CrmServer.state().table("mchlMessages").put(new JSONObject().put("id", id).put("to", "zhangsan").put("kind", kind)
                .put("version", version).put("content", new JSONObject().put("type", "notice").put("message", id)));
    }

    @Test
    public void aSysAndAnImMessageQueuedTogetherAreEachDelivered() throws Exception {
        logIn("zhangsan", "123456");
        queue("s720", "sys", 720);
        queue("i710", "im", 710);
        // The order across the two kinds is not fixed, hence the comparison as sets.
        assertEquals(Set.of("||s720", "||i710"), new HashSet<>(fetch("all", 2)));
        // the sys fetch's report leaves the im message it did not hand out
        queue("s820", "sys", 820);
        queue("i810", "im", 810);
        assertEquals(List.of("||s820"), fetch("sys", 1));
        // The message is still unacknowledged, so the im fetch below can deliver it.
        assertFalse(CrmServer.state().find("mchlMessages", "id", "i810").optBoolean("acked"));
        assertEquals(List.of("||i810"), fetch("im", 1));
        assertTrue(CrmServer.state().find("mchlMessages", "id", "i810").optBoolean("acked"));
    }

    @Test
    public void theActionCollectorKeepsRequestsAndNetworkChangesUntilItsUploadIsTaken() throws Exception {
        MsgSyncCenter center = logIn("zhangsan", "123456");
        // The action collector records this request as a network action whose url names
        // group_list.
        center.requst("/api/v3/chat_group/group_list", new JSONObject());
        // The collector records the connectivity broadcast as a netstate action.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Session.settle(100);
        UserCollection.upload(app);
        SharedPreferences kept = app.getSharedPreferences("userCollection", Context.MODE_PRIVATE);
        // The kept list reading [] shows that the upload has taken the records.
        assertTrue(Session.until(() -> "[]".equals(kept.getString("list", ""))));
        // after the log-in, each record names the user
        Set<String> actions = new HashSet<>();
        for (JSONObject a : CrmServer.state().rows("appActions")) {
            // Each entry reads the action, then group_list if the url holds it, then the uid, e.g.
            // network group_list 1001.
            actions.add(a.optString("action") + (a.optString("url").contains("group_list") ? " group_list" : "") + " " + a.optString("uid"));
        }
        // 1001 is the user id the log-in returned, as the first test asserts.
        assertTrue(actions.toString(), actions.containsAll(Set.of("network group_list 1001", "netstate 1001")));
        // neither the log-in's record nor the device log keeps the password, nor the log keeps the token
        assertTrue(CrmServer.state().rows("appActions").stream().noneMatch(a -> a.optString("url").contains("password")));
        assertTrue(ShadowLog.getLogsForTag("HttpMsg").stream()
                .noneMatch(l -> l.msg.contains("password") || l.msg.contains(center.getHttpToken())));
    }

    @Test
    public void forcedOfflineShowsTheLogOutDialog() throws Exception {
        MsgSyncCenter center = logIn("zhangsan", "123456");
        // Drains the log-in dialogs, so that only the offline notice is compared.
        dialogs(app);
        // the user logs in elsewhere: the server no longer knows this token
        CrmServer.state().table("mchlSessions").remove(0);
        // Any fetch now meets an unknown token; an im fetch is used here, expecting one dialog.
        List<String> shown = fetch("im", 1);
        assertEquals(List.of("dwline|下线通知|您的账号已在其他设备登录，请重新登录"), shown);
        assertFalse(center.isLogined());
        assertTrue(sp.getBoolean("USER_LOGOUT", false));
    }

    @Test
    public void aLogInAfterTheAppRestartsKeepsTheConfigGivenBefore() throws Exception {
        logIn("zhangsan", "123456");
        // a new process's message centre logs in without initConfig
        ReflectionHelpers.setStaticField(MsgSyncCenter.class, "self", null);
        AtomicBoolean done = new AtomicBoolean();
        MsgSyncCenter.getInstance(app).login(new JSONObject().put("loginName", "zhangsan").put("password", "123456"),
                new MsgSyncCenter.RequstListener() {
                    public void success(JSONObject result) {
                        done.set(true);
                    }

                    public void faild(JSONObject result) {
                    }
                });
        // Waits for the success callback; faild does nothing, so a failed log-in shows up as this
        // wait timing out.
        assertTrue(Session.until(done::get));
        // Both values still match what the first log-in stored.
        assertEquals("tcp://app.crm.example:1883", sp.getString("MQTT_ADDRESS", ""));
        assertEquals("YOUR_APP_KEY", sp.getString("APP_APPKEY", ""));
    }

    @Test
    public void requstSucceedsWithCodeZeroAndFailsWithoutToken() throws Exception {
        MsgSyncCenter center = logIn("zhangsan", "123456");
        JSONObject ok = center.requst("/api/v3/chat_group/group_list", new JSONObject());
        // A code of 0 is requst's success result.
        assertEquals(0, ok.optInt("code"));
        assertEquals("g1", ok.optJSONObject("data").optJSONArray("list").optJSONObject(0).optString("id"));
        center.clearCurUserData();
        // clearCurUserData drops the token, and requst then returns a failure object instead of
        // throwing.
        JSONObject none = center.requst("/api/v3/receive/getMsgs", new JSONObject());
        assertEquals(1001, none.optInt("errorCode"));
        assertEquals("no token", none.optString("msg"));
    }

    @Test
    public void httpRetriesOnlyFailedConnectionsAndAnswersFailureJson() throws Exception {
        Session.fresh();
        long start = System.currentTimeMillis();
        // The last argument asks for 3 attempts at a request that cannot connect; the call returns
        // failure JSON rather than throwing.
        JSONObject down = Http.request("http://app.crm.example:9/x", Http.HTTP_TYPE.post, null, "{}", null, 3);
        assertEquals(1001, down.optInt("errorCode"));
        assertEquals("exception", down.optString("msg"));
        // The elapsed time must be at least 10 + 110 + 210 = 330 ms, which shows the waits around
        // the three attempts.
        assertTrue(System.currentTimeMillis() - start >= 10 + 110 + 210);
        JSONObject missing = Http.request("http://app.crm.example/nothing", Http.HTTP_TYPE.get, null, null, null);
        // An HTTP 404 comes back as errorCode -404, the status negated.
        assertEquals(-404, missing.optInt("errorCode"));
        // an error's connection goes back to the pool, so repeated errors don't use it up
        HttpRoute route = new HttpRoute(new HttpHost("app.crm.example", 80, "http"));
        ThreadSafeClientConnManager pool = (ThreadSafeClientConnManager) Http.getHttpClient().getConnectionManager();
        for (int i = 0; i < 3; i++) {
            Http.request("http://app.crm.example/nothing", Http.HTTP_TYPE.get, null, null, null);
        }
        // After three 404 answers, at most one idle connection to the host remains in the pool.
        assertTrue(pool.getConnectionsInPool(route) <= 1);
        // An ftp URL is refused with the msg err host.
        assertEquals("err host", Http.request("ftp://app.crm.example/x", Http.HTTP_TYPE.get, null, null, null).optString("msg"));
    }
}
