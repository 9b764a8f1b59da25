// Stand-in for the smackx PingManager of later Smack versions, which the served Smack 3.2.1 lacks: one per
// connection; answers the pings (XEP-0199) that come in with a result IQ, but not those that come sooner than
// the minimum interval after the last one answered.
package org.jivesoftware.smackx.ping;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.ping.packet.Ping;

public class PingManager {
    private static final Map<Connection, PingManager> INSTANCES = new WeakHashMap<Connection, PingManager>();

    static {
        // Without a provider Smack 3.2.1 answers every ping with feature-not-implemented itself.
        ProviderManager.getInstance().addIQProvider(Ping.ELEMENT, Ping.NAMESPACE, Ping.class);
    }

    // Weak, so that the map entry (whose value this is) does not keep its connection alive.
    private final WeakReference<Connection> connection;
    private volatile long minInterval = -1;
    private long lastAnswered;

    private PingManager(Connection conn) {
        connection = new WeakReference<Connection>(conn);
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(conn);
        if (sdm != null) {
            sdm.addFeature(Ping.NAMESPACE);
        }
        conn.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                answer((IQ) packet);
            }
        }, new AndFilter(new PacketTypeFilter(Ping.class), new IQTypeFilter(IQ.Type.GET)));
    }

    public static synchronized PingManager getInstanceFor(Connection conn) {
        PingManager manager = INSTANCES.get(conn);
        if (manager == null) {
            manager = new PingManager(conn);
            INSTANCES.put(conn, manager);
        }
        return manager;
    }

    /** Pings that come less than this many ms after the last one answered get no answer; <= 0 answers all. */
    public void setPingMinimumInterval(long ms) {
        minInterval = ms;
    }

    private void answer(IQ ping) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (minInterval > 0 && lastAnswered > 0 && now - lastAnswered < minInterval) {
                return;
            }
            lastAnswered = now;
        }
        Connection conn = connection.get();
        if (conn != null && conn.isConnected()) {
            conn.sendPacket(IQ.createResultIQ(ping));
        }
    }
}
