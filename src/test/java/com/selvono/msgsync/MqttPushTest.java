/*
 * Drives the app's MQTT push path end to end, starting an in-process Moquette broker for each
 * test. The user logs in, and the MQTTService that the log-in asked for is run with Paho's service
 * bound in. A separate Paho client then publishes to each topic, and the test reads the
 * AlertDialogActivity starts that the app makes. Topic changes and keep-alives reach the service
 * as further start commands, taken from the app's own start requests. The second test stops and
 * restarts the broker to exercise retry and reconnect.
 */
package com.selvono.msgsync;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.selvono.app.main.Session;

import io.moquette.broker.Server;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MQTT pushes through a real broker (Moquette, in-process on the app host's name). */
@RunWith(RobolectricTestRunner.class)
public class MqttPushTest {
    /**
     * Every pushed topic is this prefix plus a suffix, such as user/<name>, sys/<name>, group/<id>
     * or the device id.
     */
    private static final String PREFIX = "/push/YOUR_APP_KEY/";
    private Application app;
    private Server broker;
    /**
     * Temporary directory for the broker's persisted data; startBroker reuses it, so a restarted
     * broker keeps the same data path.
     */
    private File data;
    private ServiceController<MQTTService> mqtt;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = Files.createTempDirectory("moquette").toFile();
        startBroker();
        // The first test's device-topic push is addressed to this id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
    }

    private void startBroker() throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "1883");
        p.setProperty("websocket_port", "disabled");
        // Anonymous access lets both the app and the test's publisher connect without credentials.
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "true");
        p.setProperty("data_path", data.getPath());
        p.setProperty("autosave_interval", "1");
        broker = new Server();
        broker.startServer(p);
    }

    @After
    public void stop() {
        // Null if the test failed before the service was built.
        if (mqtt != null) {
            mqtt.destroy();
        }
        broker.stopServer();
    }

    /** Logs in, then runs the MQTT service the log-in started, with Paho's service to bind to. */
    private void logInAndStart() throws Exception {
        MsgCentreTest.logIn("zhangsan", "123456");
        // Registering this instance's binder answers the app's bindService call for the
        // MqttService component with Paho's real service.
        MqttService paho = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                paho.onBind(new Intent()));
        // Built from the intent the log-in requested, so the service sees the same extras; this is
        // start id 1, and later restarts use 2, 3 and 4.
        mqtt = Robolectric.buildService(MQTTService.class, nextStart()).create().startCommand(0, 1);
    }

    private boolean connected() {
        // Matches only the app's client, whose id begins with the user name and an underscore, and
        // not the test's publisher.
        return broker.listConnectedClients().stream().anyMatch(c -> c.getClientID().startsWith("zhangsan_"));
    }

    private void logInAndConnect() throws Exception {
        logInAndStart();
        assertTrue(Session.until(this::connected));
        // Drains the dialogs shown during log-in, so that push() sees only dialogs caused by its
        // own publishes.
        MsgCentreTest.dialogs(app);
    }

    /** The next start of MQTTService that the app asked for. */
    private Intent nextStart() {
        Intent started;
        // Started-service intents for other components are consumed and skipped.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!MQTTService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    /** Publishes until the app shows the push (QoS 0 is lost before the subscription); false if it never does. */
    private boolean push(String topic, String payload, String shown) throws Exception {
        MqttClient client = new MqttClient("tcp://app.crm.example:1883", "publisher", new MemoryPersistence());
        client.connect();
        try {
            List<String> seen = new ArrayList<>();
            // At most 10 publishes, 500 ms apart, or about 5 s in all; dialogs build up across
            // rounds, so a push that is shown late still counts.
            for (int i = 0; i < 10; i++) {
                // QoS 0 and not retained, so a message sent before the app subscribes is lost,
                // hence the repeats.
                client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 0, false);
                Session.settle(500);
                seen.addAll(MsgCentreTest.dialogs(app));
                if (seen.contains(shown)) {
                    return true;
                }
            }
            return false;
        } finally {
            client.disconnect();
        }
    }

    @Test
    public void pushesOnEachTopicShowTopicsChangeAndTheAlarmKeepsItAlive() throws Exception {
        logInAndConnect();
        // Expected strings read uri|title|message: a JSON payload fills title and message, while a
        // plain-text payload like the next one shows with an empty uri and title.
        assertTrue(push(PREFIX + "user/zhangsan", "{\"title\":\"新待办\",\"message\":\"请审批报价\"}", "|新待办|请审批报价"));
        assertTrue(push(PREFIX + "sys/zhangsan", "今晚系统升级", "||今晚系统升级"));
        // A uri field in the payload comes through as the dialog's uri extra.
        assertTrue(push(PREFIX + "860000000000001", "{\"uri\":\"clearDevice\",\"message\":\"设备已停用\"}",
                "clearDevice||设备已停用"));
        assertTrue(push(PREFIX + "group/g1", "{\"title\":\"华南销售群\",\"message\":\"周会改期\"}", "|华南销售群|周会改期"));

        MsgSyncCenter center = MsgSyncCenter.getInstance(app);
        center.addTopic("notice/all");
        // addTopic makes the app ask for another MQTTService start, and running it as start id 2
        // subscribes the new topic.
        mqtt.withIntent(nextStart()).startCommand(0, 2);
        assertTrue(push(PREFIX + "notice/all", "全员通知", "||全员通知"));
        center.deleteTopic("notice/all");
        mqtt.withIntent(nextStart()).startCommand(0, 3);
        // Gives the unsubscribe time to take effect before the ten publishes below, none of which
        // may be shown.
        Session.settle(500);
        assertFalse(push(PREFIX + "notice/all", "不再收到", "||不再收到"));

        // the repeating alarm restarts the service every 5 minutes; each keep-alive lets its wake lock go
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().filter(a -> a.operation != null && a.operation.isService())
                .findFirst().get();
        // 5 * 60 * 1000 = 300000 ms, a five-minute repeat.
        assertEquals(5 * 60 * 1000, alarm.interval);
        Intent keepAlive = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MQTTService.class.getName(), keepAlive.getComponent().getClassName());
        mqtt.withIntent(keepAlive).startCommand(0, 4);
        // Once the alarm's start command has been handled, the newest wake lock is no longer held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aFailedConnectIsTriedAgainAfterAPauseAndALostOneReconnects() throws Exception {
        // With the broker down, the service's first connect attempt fails.
        broker.stopServer();
        logInAndStart();
        Session.settle(1000);
        startBroker();
        Session.settle(1000);
        // A second after the broker is back the service is still not connected, so its retry waits
        // rather than firing at once.
        assertFalse(connected());
        // Advancing the main looper by 10 s runs the pending retry.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(Session.until(this::connected));
        Session.settle(1500);

        broker.stopServer();
        // a lost connection asks the app to fetch what it may have missed
        assertTrue(Session.until(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.selvono.xsimple.pushmsg_crm".equals(i.getAction()))));
        // The restarted broker is reconnected to without a new start command, and pushes arrive
        // again.
        startBroker();
        assertTrue(Session.until(this::connected));
        assertTrue(push(PREFIX + "user/zhangsan", "重连后的消息", "||重连后的消息"));
    }
}
