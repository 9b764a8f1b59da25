/*
 * Started service that keeps an MQTT link through MqttUtil. Creation builds the helper and calls
 * disconnect. Each start command sends a keep-alive and then applies any topic changes carried in
 * the intent.
 */
package com.selvono.msgsync;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.selvono.msgsync.util.MqttUtil;

/**
 * 保持mqtt长连接的保持服务
 */
public class MQTTService extends Service {
	static String TAG = "MQTTService";

	MqttUtil mqttUtil = null;

	@Override
	public void onCreate() {

		Log.v(TAG,"onCreate");

		mqttUtil = new MqttUtil(this);
		mqttUtil.disconnect();
		super.onCreate();

	}

	@Override
	public void onStart(Intent intent, int startid) {

		Log.v(TAG,"onStart");

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mqttUtil.sendMessageKeepAlive();
		checkTopic(intent);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.v(TAG,"onDestroy");
		mqttUtil.disconnect();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG,"onUnbind");
        return super.onUnbind(intent);
    }
    
    private void checkTopic(Intent intent){

    	// A sticky restart can deliver a null intent. The resulting exception is caught here, so
    	// only the keep-alive runs.
    	try {
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				String addTopic = bundle.getString("addTopic");
				String deleteTopic = bundle.getString("deleteTopic");
				// Both extras may arrive in one intent. The subscription is handled before the
				// unsubscription, and empty strings are skipped.
				if(addTopic != null && !addTopic.equals("")){
					mqttUtil.subscribeToTopic(addTopic);
				}
				if(deleteTopic != null && !deleteTopic.equals("")){
					mqttUtil.unsubscribeToTopic(deleteTopic);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

    }
}
