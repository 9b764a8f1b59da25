/*
 * Keeps one XMPP session alive inside a started Android service and passes pushed chat messages to
 * MsgSyncCenter. Server settings and the USER_LOGOUT flag come from the "msgSyncCenter"
 * preferences. onCreate builds the configuration, the connection and the listeners through init,
 * and onStart launches connect on a worker thread. connect connects, registers the listeners, logs
 * in, sends presence and starts a 30-second heartbeat, and on failure it retries with a growing
 * delay. The heartbeat and the error-close listener both call connect again. disconnect tears
 * everything down and nulls the connection, so the next connect rebuilds it through init.
 */
package com.selvono.msgsync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgSyncService extends Service {
	private static final String TAG = "PushMsg";
	/**
	 * Reply timeout handed to Smack in init, in milliseconds (30 s).
	 */
	private static final int PACKET_TIMEOUT = 30000;

	private SharedPreferences sp = null;
	private ConnectionConfiguration connConfig = null;
	private ConnectionListener mConnectionListener = null;
	/**
	 * A worker thread sets this for the span of one connect attempt, and a connect thread that
	 * finds it set returns without doing anything.
	 */
	private boolean isConnecting = false;
	private XMPPConnection mXmppConnection = null;
	private PacketListener imPacketListener = null;
	private MsgSyncCenter center = null;
	private Context ct = null;
	private Timer mTimer;
	
	public String SYNC_LOCK = "SYNC_LOCK";
	/**
	 * Pause in milliseconds before a failed attempt retries. It grows by 1000 per failure up to
	 * MAX_CONNECT_DELAY and goes back to 1000 on success.
	 */
	private int connectDelay = 1000 ;
	private static final int MAX_CONNECT_DELAY = 30000;

	@Override
	public void onCreate() {
		Log.d(TAG, "－－－－－onCreate－－－－－");
		ct = MsgSyncService.this;
		center = MsgSyncCenter.getInstance(ct);
		// ServiceManager writes to the same preferences file.
		sp = this.getSharedPreferences("msgSyncCenter", Context.MODE_PRIVATE);
		disconnect();
		// USER_LOGOUT defaults to true, so if no flag is stored the service stops itself instead
		// of connecting.
		if (sp.getBoolean("USER_LOGOUT", true)) {
			stopSelf();
		} else {
			init();
			super.onCreate();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "－－－－－onStart－－－－－");
		// onStart runs again for each startService call; connect returns early when the session is
		// already authenticated or an attempt is under way.
		if (!sp.getBoolean("USER_LOGOUT", true)) {
			connect();
		}
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent paramIntent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "－－－－－onDestroy－－－－－");
		// Cancelling the heartbeat here means no timer thread calls connect after the service is
		// gone.
		disconnect();
		super.onDestroy();
	}

	private void init() {
		Log.d(TAG, "－－－－－init－－－－－");
		SmackConfiguration.setPacketReplyTimeout(PACKET_TIMEOUT);
		// A negative interval turns off Smack's built-in keep-alive, which leaves the heartbeat
		// timer as the liveness check.
		SmackConfiguration.setKeepAliveInterval(-1);
		// If initConfig has not stored them, the host defaults to empty and the port to 5222, the
		// standard XMPP client port.
		String host = sp.getString("XMPP_HOST", "");
		int port = sp.getInt("XMPP_PORT", 5222);
		connConfig = new ConnectionConfiguration(host, port);
		connConfig.setReconnectionAllowed(true);
		connConfig.setSendPresence(true);
		connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		connConfig.setSASLAuthenticationEnabled(true);
		// the server's certificate is checked (Smack checks none unless asked), against the trust store
		// that the JVM names where it names one
		connConfig.setVerifyChainEnabled(true);
		connConfig.setVerifyRootCAEnabled(true);
		connConfig.setNotMatchingDomainCheckEnabled(true);
		connConfig.setExpiredCertificatesCheckEnabled(true);
		if (System.getProperty("javax.net.ssl.trustStore") != null) {
			connConfig.setTruststorePath(System.getProperty("javax.net.ssl.trustStore"));
		}
		connConfig.setCompressionEnabled(true);
		connConfig.setDebuggerEnabled(false);
		connConfig.setRosterLoadedAtLogin(false);

		// Only a close on error triggers a reconnect. The other callbacks do nothing, so a normal
		// close, as from disconnect, does not reconnect.
		mConnectionListener = new ConnectionListener() {
			public void reconnectionSuccessful() {
			}

			public void reconnectionFailed(Exception e) {
			}

			public void reconnectingIn(int seconds) {
			}

			public void connectionClosedOnError(Exception e) {
				e.printStackTrace();
				Log.e(TAG, "---------connectionClosedOnError");
				connect();
			}

			public void connectionClosed() {
			}
		};

		mXmppConnection = new XMPPConnection(connConfig);

		// Receives packets that pass the chat filter added in connect. The "properties" property,
		// in string form, is parsed as JSON. Packets without that property are ignored, and text
		// that is not valid JSON is logged and dropped.
		imPacketListener = new PacketListener() {
			public void processPacket(Packet packet) {
				if (packet == null) {
					return;
				}
				Object properties = packet.getProperty("properties");
				if (properties == null) {
					return;
				}
				try {
					JSONObject json = new JSONObject(properties.toString());
					Log.d(TAG, "推送消息：" + json);
					// Every push is handed over with the fixed first argument "all".
					center.handlePushMsg("all", json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private void connect() {
		// Connecting and logging in block on the network, so each call starts a thread of its own.
		new Thread(new Runnable() {
			public void run() {
				if (!isConnecting) {
					if (!volidateNet()) {
						return;
					}
					// An authenticated session turns the call into a no-op, so repeated heartbeat
					// and onStart calls cost little.
					if (!isAuthenticated()) {
						isConnecting = true;
						try {
							Log.d(TAG, "－－－－－connect－－－－－");
							// After disconnect has nulled the connection, init rebuilds it with
							// fresh listeners.
							if (mXmppConnection == null) {
								init();
							}
							mXmppConnection.connect();
							// Removing before adding keeps each listener registered only once when
							// connect runs again on the same connection object.
							if (mConnectionListener != null) {
								mXmppConnection.removeConnectionListener(mConnectionListener);
							}
							mXmppConnection.addConnectionListener(mConnectionListener);
							initServiceDiscovery();
							if (!mXmppConnection.isAuthenticated()) {
								String user = sp.getString("XMPP_USERNAME", "");
								String pwd = sp.getString("XMPP_PASSWORD", "111111");
								mXmppConnection.login(user, pwd, "Android");
							}
							if (imPacketListener != null) {
								mXmppConnection.removePacketListener(imPacketListener);
							}
							// The filter logs every incoming packet at verbose level and passes
							// only Message packets of type chat to imPacketListener.
							mXmppConnection.addPacketListener(imPacketListener, new PacketFilter() {
								public boolean accept(Packet packet) {
									Log.v(TAG, "所有XMPP消息:" + packet.toXML());
									if (!(packet instanceof Message)) {
										return false;
									}
									Message msg = (Message) packet;
									return msg.getType().equals(Message.Type.chat);
								}
							});
							Presence presence = new Presence(Presence.Type.available);
							mXmppConnection.sendPacket(presence);

							// The heartbeat starts only after a full success. The delay is reset,
							// so the next failure waits 1 s again.
							startHeartbeatTimer();
							connectDelay = 1000 ;
							Log.d(TAG, "－－－－－success－－－－－");
						} catch (Exception e) {
							e.printStackTrace();
							try {
								// Backoff trace: the first failure sleeps 1000 ms and raises the
								// delay to 2000, the second sleeps 2000 and raises it to 3000, and
								// from the 30th failure on every wait is 30000 ms.
								Thread.sleep(connectDelay);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							connectDelay = Math.min(connectDelay + 1000, MAX_CONNECT_DELAY);
							// the next try runs on a thread of its own, which needs isConnecting off
							isConnecting = false;
							// Retries only while a network is up and the user is still logged in;
							// otherwise no further attempt starts until something calls connect
							// again.
							if (volidateNet() && !sp.getBoolean("USER_LOGOUT", true)) {
								connect();
							}
							// Returning here skips the reset below, since the flag is already
							// cleared.
							return;
						}
						isConnecting = false;
					}
				}
			}
		}).start();
	}

	/**
	 * Each step checks for null, so it also works when nothing is open. Nulling the connection and
	 * the listeners forces the next connect to rebuild them through init.
	 */
	public void disconnect() {
		Log.w(TAG, "－－－－－disconnect－－－－－");
		if (mXmppConnection != null) {
			if (mXmppConnection.isConnected()) {
				mXmppConnection.disconnect();
			}
			if(mConnectionListener!=null){
				mXmppConnection.removeConnectionListener(mConnectionListener);
			}
			if(imPacketListener!=null){
				mXmppConnection.removePacketListener(imPacketListener);
			}
			mXmppConnection = null;
			mConnectionListener=null;
			imPacketListener=null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	public boolean isConnected() {
		return mXmppConnection != null && mXmppConnection.isConnected();
	}

	public boolean isAuthenticated() {
		// Needs both a live socket and a completed login. The heartbeat treats false as a reason
		// to reconnect.
		return mXmppConnection != null && mXmppConnection.isConnected() && mXmppConnection.isAuthenticated();
	}

	private void initServiceDiscovery() {
		// Reuses the discovery manager already bound to this connection and creates one only if
		// none exists.
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(mXmppConnection);
		if (sdm == null){
		  sdm = new ServiceDiscoveryManager(mXmppConnection);
		}
		sdm.addFeature("http://jabber.org/protocol/disco#info");
		PingManager pingManager = PingManager.getInstanceFor(mXmppConnection);
		// Sets 10000 ms as the ping manager's minimum gap between pings.
		pingManager.setPingMinimumInterval(10000);
		DeliveryReceiptManager dm = DeliveryReceiptManager.getInstanceFor(mXmppConnection);
		// Incoming messages that ask for a delivery receipt get one automatically, and receipts
		// that arrive are only logged.
		dm.enableAutoReceipts();
		dm.addReceiptReceivedListener(new ReceiptReceivedListener() {
			public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
				Log.d("msg_state", "got delivery receipt for " + receiptId);
			}
		});
	}

	private void startHeartbeatTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		// The first run comes 30 s after the start and then every 30 s. With the network down a
		// tick does nothing; otherwise it reconnects when not authenticated and pings when
		// authenticated.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(volidateNet()){
					if (!isAuthenticated()) {
						connect();
					} else {
						try {
							sendPing();
						} catch (Exception e) {
							connect();
						}
					}
				}
			}
		}, 30000, 30000);
	}

	private void sendPing() throws Exception {
		Ping ping = new Ping();
		ping.setType(IQ.Type.GET);
		// The ping is addressed to the configured host.
		ping.setTo(sp.getString("XMPP_HOST", ""));
		if (mXmppConnection != null) {
			mXmppConnection.sendPacket(ping);
		}
	}

	/**
	 * True only when an active network exists, reports connected, is in the CONNECTED state and is
	 * available. A missing ConnectivityManager or any exception gives false.
	 */
	public boolean volidateNet() {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED && info.isAvailable()) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.e("error", e.toString());
		}
		return false;
	}
}
