/*
 * Keeps one MQTT connection for the current sender and hands every arriving message to
 * MsgSyncCenter. The constructor reads the app key, user id and server address from the
 * "msgSyncCenter" preferences, takes the sender id from the center, and builds three topics from
 * them. sendMessageKeepAlive holds a wake lock around checkConnection, which creates the client
 * when needed and starts an asynchronous connect. A successful connect subscribes the logout and
 * system topics, then the im topic; only after the im subscription succeeds are the group list
 * fetched and one topic per group subscribed. A failed connect is tried again after RETRY_DELAY,
 * and a lost connection is left to Paho's automatic reconnect.
 */
package com.selvono.msgsync.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selvono.msgsync.MsgSyncCenter;

import java.util.UUID;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the Paho callback of each client it builds, so connection loss and arriving
 * messages for that client all come back to this object.
 */
public class MqttUtil implements MqttCallbackExtended {

    private Context mContext;
    private MsgSyncCenter center;
    /**
     * Read again on each check and retry, so a USER_LOGOUT change takes effect without rebuilding
     * this object; a missing key counts as logged out.
     */
    SharedPreferences sp;
    private static String TAG = "MQTT";
    /** Pause before a failed connect is tried again (ms). */
    static final long RETRY_DELAY = 10000;
    /**
     * Topics are fixed in the constructor: with app key "k", device id "d" and sender "s",
     * logoutTopic is "/push/k/d", imTopic "/push/k/user/s" and sysTopic "/push/k/sys/s".
     */
    private String TOPIC_PUSH = "/push/";
    private String logoutTopic = "";
    private String imTopic = "";
    private String sysTopic = "";
    private String appKey,userId,senderId,mqttServer,IMEI;
    /**
     * Null until checkConnection builds it; disconnect sets it back to null so the next check
     * builds a fresh client.
     */
    MqttAndroidClient  mClient;
    private TelephonyManager telephonyManager;

    public MqttUtil(Context context) {
        this.mContext = context;
        center = MsgSyncCenter.getInstance(mContext);
        sp = context.getSharedPreferences("msgSyncCenter",
                Context.MODE_PRIVATE);
        appKey = sp.getString("APP_APPKEY", "");
        userId = sp.getString("MQTT_USERID", "");
        senderId = center.getHttpUser();
        mqttServer = sp.getString("MQTT_ADDRESS", "");
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The logout topic is keyed by this device id, while the im and sys topics are keyed by
        // the sender.
        IMEI = telephonyManager.getDeviceId();
        logoutTopic = TOPIC_PUSH + appKey + "/" + IMEI;
        imTopic = TOPIC_PUSH + appKey + "/user/" + senderId;
        sysTopic = TOPIC_PUSH + appKey + "/sys/" + senderId;

    }

    /**
     * The wake lock covers only the start of the connect, because Paho's connect returns before
     * the connection is made and its listener runs later.
     */
    public void sendMessageKeepAlive() {
        // Without a network nothing is attempted and no retry is scheduled from here.
        if (!volidateNet()) {
            Log.d(TAG, "hasNetwork false");
        } else {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
            wl.acquire();
            Log.e(TAG, "step 1, before checkConnection");
            checkConnection();
            Log.e(TAG, "step 2, after checkConnection");
            wl.release();
        }
    }

    public void checkConnection() {
        if(sp.getBoolean("USER_LOGOUT", true) || "test".equals(userId)){
            return;
        }
        //如果当前已经连接mqtt 但是与当前的线程的userid 不合 断开连接 重当前线程重连

        if(mClient != null && !mClient.getClientId().contains(senderId)) {

            disconnect();

        }
        if(mClient == null){
            // A random suffix gives every new client its own id; the persistent session that
            // cleanSession false asks for belongs to that id, so it outlives reconnects of this
            // client but not a rebuilt one.
            mClient = new MqttAndroidClient(mContext, mqttServer, senderId + "_" + UUID.randomUUID());
            mClient.setCallback(this);
            Log.v(TAG, "initMqtt server="+mqttServer+" userid="+userId);
        }

        if (mClient.isConnected()) {
            Log.d(TAG, "已连接,直接返回");
            return;
        }
        connect();

    }

    private void connect() {
        MqttConnectOptions connOpt = new MqttConnectOptions();
        connOpt.setAutomaticReconnect(true);
        // cleanSession为false时服务器为此客户端保持持久会话，重连时沿用已有会话
        connOpt.setCleanSession(false);
        // Both values are in seconds: the connect gives up after 30 s, and the keep-alive ping is
        // sent after 30 s of silence.
        connOpt.setConnectionTimeout(30);
        connOpt.setKeepAliveInterval(30);

        try {
            // Asynchronous: subscriptions are made in onSuccess, since subscribing before the
            // connection exists would fail.
            mClient.connect(connOpt, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    try {
                        if (mClient != null) {
                            // QoS 0 delivers at most once; these two subscriptions are sent
                            // without a listener, unlike the im one.
                            mClient.subscribe(logoutTopic, 0);
                            mClient.subscribe(sysTopic, 0);
                            subCribeTopic();

                        }

                    } catch (MqttSecurityException e) {
                        e.printStackTrace();
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Log.e(TAG, "连接失败:");
                    // Paho reconnects by itself only a connection that was made: a failed one is
                    // tried again after a pause
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (volidateNet() && !sp.getBoolean("USER_LOGOUT", true)) {
                                sendMessageKeepAlive();
                            }
                        }
                    }, RETRY_DELAY);

                }
            });

        } catch (MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "connectException:");
        }
    }

    /**
     * Chains the group subscriptions behind the im subscription: subGroup runs only when the
     * broker confirms the im topic.
     */
    private void subCribeTopic() {
        try {
            mClient.subscribe(imTopic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.e(TAG, "待办订阅成功");
                    subGroup("2");
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Log.e(TAG, "subCribeFail:");
                }
            });
        } catch (Exception e1) {
            Log.e(TAG, "subCribeException:");
        }

    }

    @Override
    public void connectionLost(Throwable throwable) {
        Log.e(TAG, "连接丢失");
        //连接丢失后由Paho的自动重连恢复
        if (mContext != null) {
            Intent it = new Intent("com.selvono.xsimple.pushmsg_crm");
            it.putExtra("type", "all");
            it.putExtra("package", mContext.getPackageName());
            mContext.sendBroadcast(it);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        Log.e(TAG, "发送成功");
    }

    @Override
    public void messageArrived(String topic, MqttMessage message)
            throws Exception {
        // The payload bytes are turned into text with the platform default charset, which is UTF-8
        // on Android.
        Log.e(TAG, "messageArrived Topic=" + topic + "====>" + (new String(message.getPayload())));
        String type = "im";
        // Only the logout and system topics are "sys"; every other topic, group topics included,
        // is passed on as "im".
        if(logoutTopic.equals(topic)  || sysTopic.equals(topic)){
            type = "sys";
        }
        notify(type, new String(message.getPayload()));
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        Log.e(TAG, "连接成功,URL=" + serverURI);
    }


    /**
     * The payload is not parsed: it goes to the center as the string value of "msg".
     */
    private void notify(String type, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        center.handlePushMsg(type, json);
    }


    public void disconnect() {
        try {
            if (mClient != null) {
                if (mClient.isConnected()) {

                    // The argument is the quiesce timeout in milliseconds, so pending work gets at
                    // most 1 ms before the client disconnects.
                    mClient.disconnect(1);

                }
                // Reached only if disconnect did not throw; on an exception the old client stays
                // in mClient.
                mClient = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "disconnect==>");
        }
    }

    /**
     * True only when an active network exists, reports connected, is in state CONNECTED and is
     * available; any exception yields false.
     */
    public boolean volidateNet() {
        boolean hasNet = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                // 获取当前活动的网络信息
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    // 判断当前网络是否已经连接
                    if (info.getState() == NetworkInfo.State.CONNECTED
                            && info.isAvailable()) {
                        hasNet = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
        return hasNet;
    }

    /**
     * Asks the center for the group list with these filter values and subscribes one topic per
     * group found; a failed request subscribes nothing.
     */
    private void subGroup(String type){
        JSONObject json = new JSONObject();
        try {
            json.put("tip", "0");
            json.put("emp_tip", "0");
            json.put("active", "1");
            json.put("type_status", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        center.loadGroupList(json,new MsgSyncCenter.RequstListener() {
            @Override
            public void success(JSONObject json) {
                JSONObject data = json.optJSONObject("data");
                if(data != null){
                    JSONArray grouplist = data.optJSONArray("list");
                    // A response without a "list" array skips the loop.
                    for(int i=0;grouplist != null && i<grouplist.length();i++){
                        JSONObject groupInfo = grouplist.optJSONObject(i);
                        if(groupInfo != null){
                            String group_id = groupInfo.optString("id","");
                            if(!"".equals(group_id)){

                                // With app key "k" and group id "42" this subscribes
                                // "/push/k/group/42"; entries with an empty or missing id are
                                // skipped.
                                subscribeToTopic("group/" + group_id);
                            }
                        }
                    }
                }
            }

            @Override
            public void faild(JSONObject json) {

            }
        });
    }


    /**
     * 添加订阅
     */
    public void subscribeToTopic(String topicName) {

        // When not connected the request is only logged, not kept for later, so callers must
        // subscribe again after a connect.
        try {
            if (mClient != null && mClient.isConnected()) {

                mClient.subscribe(TOPIC_PUSH + appKey + "/" + topicName, 0);
                Log.v(TAG, "add Topic---------" + TOPIC_PUSH + appKey + "/" + topicName);
            } else {
                Log.v(TAG, "Connection error");
            }

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消订阅
     */
    public void unsubscribeToTopic(String topicName) {
        // Builds the same full topic as subscribeToTopic, so the same topicName undoes that
        // subscription; when not connected nothing is sent.
        try {
            if (mClient != null && mClient.isConnected()) {

                mClient.unsubscribe(TOPIC_PUSH + appKey + "/" + topicName);
                Log.v(TAG, "delete Topic---------" + TOPIC_PUSH + appKey + "/" + topicName);
            } else {
                Log.v(TAG, "Connection error");
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
}
