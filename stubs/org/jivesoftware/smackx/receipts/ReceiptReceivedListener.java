// Stand-in for the smackx ReceiptReceivedListener of later Smack versions, which the served Smack 3.2.1
// lacks: told by DeliveryReceiptManager of each delivery receipt (XEP-0184) that comes in.
package org.jivesoftware.smackx.receipts;

public interface ReceiptReceivedListener {
    /** fromJid sent the receipt to toJid; receiptId is the id of the message it confirms. */
    void onReceiptReceived(String fromJid, String toJid, String receiptId);
}
