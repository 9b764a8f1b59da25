// Stand-in for the smackx DeliveryReceiptManager of later Smack versions, which the served Smack 3.2.1
// lacks: one per connection; with auto-receipts on it answers each message that carries
// <request xmlns='urn:xmpp:receipts'/> with a message carrying <received xmlns='urn:xmpp:receipts' id='...'/>
// (XEP-0184), and it tells its listeners of each such receipt that comes in.
package org.jivesoftware.smackx.receipts;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceiptManager {
    private static final String NAMESPACE = "urn:xmpp:receipts";
    private static final String REQUEST = "request";
    private static final String RECEIVED = "received";
    private static final Map<Connection, DeliveryReceiptManager> INSTANCES =
            new WeakHashMap<Connection, DeliveryReceiptManager>();

    static {
        // Smack 3.2.1 would parse <received/> without its id attribute; <request/> has none, so needs no provider.
        ProviderManager.getInstance().addExtensionProvider(RECEIVED, NAMESPACE, new PacketExtensionProvider() {
            public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
                String id = parser.getAttributeValue("", "id");
                while (!(parser.getEventType() == XmlPullParser.END_TAG && RECEIVED.equals(parser.getName()))) {
                    parser.next();
                }
                return new Received(id);
            }
        });
    }

    // Weak, so that the map entry (whose value this is) does not keep its connection alive.
    private final WeakReference<Connection> connection;
    private final List<ReceiptReceivedListener> listeners = new CopyOnWriteArrayList<ReceiptReceivedListener>();
    private volatile boolean autoReceipts;

    private DeliveryReceiptManager(Connection conn) {
        connection = new WeakReference<Connection>(conn);
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(conn);
        if (sdm != null) {
            sdm.addFeature(NAMESPACE);
        }
        conn.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                PacketExtension received = packet.getExtension(RECEIVED, NAMESPACE);
                if (received instanceof Received) {
                    for (ReceiptReceivedListener l : listeners) {
                        l.onReceiptReceived(packet.getFrom(), packet.getTo(), ((Received) received).id);
                    }
                }
                if (autoReceipts && packet instanceof Message && packet.getExtension(REQUEST, NAMESPACE) != null) {
                    sendReceipt((Message) packet);
                }
            }
        }, new PacketExtensionFilter(NAMESPACE));
    }

    public static synchronized DeliveryReceiptManager getInstanceFor(Connection conn) {
        DeliveryReceiptManager manager = INSTANCES.get(conn);
        if (manager == null) {
            manager = new DeliveryReceiptManager(conn);
            INSTANCES.put(conn, manager);
        }
        return manager;
    }

    public void enableAutoReceipts() {
        autoReceipts = true;
    }

    public void addReceiptReceivedListener(ReceiptReceivedListener listener) {
        listeners.add(listener);
    }

    private void sendReceipt(Message request) {
        Connection conn = connection.get();
        String id = request.getPacketID();
        if (conn == null || !conn.isConnected() || request.getType() == Message.Type.error
                || request.getFrom() == null || id == null || Packet.ID_NOT_AVAILABLE.equals(id)) {
            return;
        }
        Message receipt = new Message(request.getFrom(), request.getType());
        receipt.addExtension(new Received(id));
        conn.sendPacket(receipt);
    }

    /** The <received/> extension: a receipt for the message with the given id. */
    private static class Received implements PacketExtension {
        final String id;

        Received(String id) {
            this.id = id;
        }

        public String getElementName() {
            return RECEIVED;
        }

        public String getNamespace() {
            return NAMESPACE;
        }

        public String toXML() {
            return "<" + RECEIVED + " xmlns='" + NAMESPACE + "' id='" + StringUtils.escapeForXML(id) + "'/>";
        }
    }
}
