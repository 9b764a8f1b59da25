/*
 * Runs MsgSyncService, the service the log-in starts, against a prosody server, and talks to it
 * from a second Smack connection logged in as another user. That connection sends messages and a
 * ping, and the test checks the dialogs and the IQ reply that result. Prosody is then killed
 * through its pid file and restarted with the same script, and the service has to authenticate
 * again by itself.
 */
package com.selvono.msgsync;

import android.app.Application;
import android.content.Intent;

import com.selvono.app.main.Session;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The XMPP service against prosody (started by .ci/prosody, domain app.crm.example). */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {
    private ServiceController<MsgSyncService> service;
    private XMPPConnection sender;

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        if (sender != null) {
            sender.disconnect();
        }
    }

    @Test
    public void chatMessagesArrivePingsAreAnsweredAndItReconnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MsgCentreTest.logIn("zhangsan", "123456");
        Intent started;
        // Skips started services until it reaches the one for MsgSyncService, whose intent carries
        // what the log-in set up.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!MsgSyncService.class.getName().equals(started.getComponent().getClassName()));
        service = Robolectric.buildService(MsgSyncService.class, started).create().startCommand(0, 1);
        assertTrue(Session.until(service.get()::isAuthenticated));
        // Drains the log-in dialogs, so that only the chat messages' dialogs are compared.
        MsgCentreTest.dialogs(app);

        sender = connect();
        // The messages and the ping go to this full address, with the Android resource.
        String to = "zhangsan@app.crm.example/Android";

        // a chat message without properties is passed over; one with them is shown
        sender.sendPacket(new Message(to, Message.Type.chat));
        Message msg = new Message(to, Message.Type.chat);
        msg.setProperty("properties", "{\"title\":\"李四\",\"message\":\"已到客户公司\"}");
        sender.sendPacket(msg);
        // shown returns after the first dialog plus a short wait, so a single entry also means the
        // message without properties showed nothing.
        assertEquals(List.of("|李四|已到客户公司"), shown(app));

        Ping ping = new Ping();
        ping.setType(IQ.Type.GET);
        ping.setTo(to);
        // The collector is created before sending, so the reply, matched by packet id, cannot
        // arrive unobserved.
        PacketCollector answers = sender.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        sender.sendPacket(ping);
        // Waits up to 5000 ms; a RESULT type means the service answered the ping.
        IQ answer = (IQ) answers.nextResult(5000);
        assertEquals(IQ.Type.RESULT, answer.getType());

        // the server restarts: the service logs in again
        sender.disconnect();
        String pid = new String(Files.readAllBytes(Paths.get("target/prosody/prosody.pid"))).trim();
        assertEquals(0, new ProcessBuilder("kill", pid).inheritIO().start().waitFor());
        // The service must notice the lost connection before the server comes back.
        assertTrue(Session.until(() -> !service.get().isAuthenticated()));
        Session.settle(1000);
        // The script starts prosody again and must exit with 0.
        assertEquals(0, new ProcessBuilder("bash", ".ci/prosody").inheritIO().start().waitFor());
        assertTrue(Session.until(service.get()::isAuthenticated));
        // The old sender was disconnected, so a new one is needed.
        sender = connect();
        // The same message object gets new properties with no title, so the dialog's title is
        // empty.
        msg.setProperty("properties", "{\"message\":\"重连后\"}");
        sender.sendPacket(msg);
        assertEquals(List.of("||重连后"), shown(app));
    }

    private static XMPPConnection connect() throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("app.crm.example", 5222);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login("lisi", "654321", "test");
        return connection;
    }

    /** The dialogs shown within a while. */
    private static List<String> shown(Application app) throws Exception {
        List<String> shown = new ArrayList<>();
        // addAll returns true once anything was added, so this waits for the first dialog; the
        // settle and second drain then pick up any that follow.
        Session.until(() -> shown.addAll(MsgCentreTest.dialogs(app)));
        Session.settle(300);
        shown.addAll(MsgCentreTest.dialogs(app));
        return shown;
    }
}
