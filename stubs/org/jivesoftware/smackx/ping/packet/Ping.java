// Stand-in for the smackx Ping of later Smack versions, which the served Smack 3.2.1 lacks: an XMPP ping
// (XEP-0199), an IQ whose child element is <ping xmlns='urn:xmpp:ping'/>.
package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

public class Ping extends IQ {
    public static final String ELEMENT = "ping";
    public static final String NAMESPACE = "urn:xmpp:ping";

    /** A GET ping; the caller sets the address. Public and without arguments, so Smack can also parse it. */
    public Ping() {
        setType(IQ.Type.GET);
    }

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
    }
}
