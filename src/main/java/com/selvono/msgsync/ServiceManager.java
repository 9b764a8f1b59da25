/*
 * Lets the host app store server settings and switch the MQTT and XMPP services on and off. The
 * switch works through the USER_LOGOUT flag in the shared "msgSyncCenter" preferences, which
 * MsgSyncService reads. initConfig is expected to run first, or MsgSyncService falls back to an
 * empty host. startService and stopService also manage a repeating alarm that sends the start
 * intent to MQTTService again.
 */
package com.selvono.msgsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

public final class ServiceManager {
	
	private SharedPreferences sp = null;
	private Context ct = null;
	
	public ServiceManager (Context context) {
		this.ct = context;
		sp = context.getSharedPreferences("msgSyncCenter", Context.MODE_PRIVATE);
	}
	
	public void initConfig(String user, String pwd, String host,int port, String mqttServer, String mqttUserId, String appkey) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("XMPP_HOST", host);
		editor.putInt("XMPP_PORT", port);
		editor.putString("XMPP_USERNAME", user);
		editor.putString("XMPP_PASSWORD", pwd);
		editor.putString("MQTT_ADDRESS", mqttServer);
		editor.putString("MQTT_USERID", mqttUserId);
		editor.putString("APP_APPKEY", appkey);
		// commit writes synchronously, so the values are stored before it returns.
		editor.commit();
	}
	
	public void startService() {
		// Stopping first means a second start replaces the old services and alarm instead of
		// adding another alarm.
		stopService();
		// The flag is cleared before the services start, so their onCreate and onStart see it as
		// false.
		sp.edit().putBoolean("USER_LOGOUT", false).commit();
		Thread serviceThread = new Thread(new Runnable() {
			public void run() {
				AlarmManager alarmMgr = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
				long firstTriggerAt = SystemClock.elapsedRealtime();

				Intent mqttIntent = new Intent(ct, MQTTService.class);
				ct.startService(mqttIntent);
				ct.startService(new Intent(ct, MsgSyncService.class));
				// Request code 0 and the same MQTTService intent let stopService build a matching
				// PendingIntent to cancel this alarm.
				PendingIntent mqttPendingIntent = PendingIntent.getService(ct, 0, mqttIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// Repeats every 300000 ms (5 minutes) from now on the elapsed-realtime clock,
				// which does not wake the device.
				alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTriggerAt, 5 * 60 * 1000, mqttPendingIntent);
			}
		});
		serviceThread.start();
	}
	
	public void addTopic(String topic) {
		// Topic changes travel as intent extras, and each call delivers a new start command to
		// MQTTService.
		Intent mqttIntent = new Intent(ct, MQTTService.class);
        Bundle bundle = new Bundle();
        bundle.putString("addTopic", topic);
        mqttIntent.putExtras(bundle);
		ct.startService(mqttIntent);
	}
	
	public void deleteTopic(String topic) {
		Intent mqttIntent = new Intent(ct, MQTTService.class);
        Bundle bundle = new Bundle();
        bundle.putString("deleteTopic", topic);
        mqttIntent.putExtras(bundle);
		ct.startService(mqttIntent);
	}
	
	public void stopService() {
		// Setting the flag first keeps MsgSyncService's retry path from reconnecting while the
		// service is being stopped.
		sp.edit().putBoolean("USER_LOGOUT", true).commit();
		ct.stopService(new Intent(ct, MQTTService.class));
		ct.stopService(new Intent(ct, MsgSyncService.class));
		AlarmManager alarmMgr = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
		Intent mqttIntent = new Intent(ct, MQTTService.class);
		PendingIntent mqttPendingIntent = PendingIntent.getService(ct, 0, mqttIntent, PendingIntent.FLAG_UPDATE_CURRENT);
 		alarmMgr.cancel(mqttPendingIntent);
	}
}
