/*
 * Records user actions as JSON objects in a preferences-backed queue and sends them to a collector
 * in one batch. login and enable set the static app key, token and user id that later records
 * copy; menu, nativeEnable, network and netstate each build one record with an action name and a
 * time in seconds and append it through save. upload reads the queue on a background thread, posts
 * it as {"list": [...]}, and when the collector answers with status true removes exactly the
 * records it sent. save and drop are synchronized on the class so an append and a removal never
 * interleave.
 */
package com.selvono.msgsync.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.selvono.msgsync.Http;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCollection {

    /**
     * Null until login or enable runs; org.json's put with a null value removes the key, so
     * records built earlier lack token, appkey or uid.
     */
    public static String TOKEN;
    public static String UID;
    public static String APPKEY;

    public static void login(Context ct,String appkey,String token,String uid) {
        APPKEY = appkey;
        TOKEN = token;
        UID = uid;
    }
    /**
     * Sets the app key and token but not UID. If the package lookup throws, the fields after it
     * are missing, yet the partial record is still saved.
     */
    public static void enable(Context ct,String appkey,String token,String mxm) {
        APPKEY = appkey;
        TOKEN = token;
        JSONObject json = new JSONObject();
        try {
            json.put("action","enable");
            json.put("appkey",appkey);
            // Whole seconds, truncated: 1700000000999 ms becomes 1700000000.
            json.put("datetime",System.currentTimeMillis()/1000);
            json.put("platform","Android");
            json.put("device",Build.MODEL);
            json.put("token",token);
            json.put("appid",ct.getPackageName());
            PackageManager manager = ct.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ct.getPackageName(), 0);
            json.put("appversion",info.versionName);
            json.put("appname",info.applicationInfo.name);
            json.put("mxm",mxm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        save(ct,json.toString());
    }
    public static void menu(Context ct,String menuid,String menuname) {
        JSONObject json = new JSONObject();
        try {
            json.put("action","menu");
            json.put("appkey",APPKEY);
            json.put("datetime",System.currentTimeMillis()/1000);
            json.put("token",TOKEN);
            json.put("uid",UID);
            json.put("menuid",menuid);
            json.put("menuname",menuname);
        } catch (Exception e) {
            e.printStackTrace();
        }
        save(ct,json.toString());
    }
    public static void nativeEnable(Context ct,String id,String name) {
        JSONObject json = new JSONObject();
        try {
            json.put("action","native");
            json.put("appkey",APPKEY);
            json.put("datetime",System.currentTimeMillis()/1000);
            json.put("token",TOKEN);
            json.put("uid",UID);
            json.put("nativeid",id);
            json.put("nativename",name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        save(ct,json.toString());
    }
    public static void network(Context ct,String url) {
        JSONObject json = new JSONObject();
        try {
            json.put("action","network");
            json.put("appkey",APPKEY);
            json.put("datetime",System.currentTimeMillis()/1000);
            json.put("token",TOKEN);
            json.put("uid",UID);
            json.put("url",url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        save(ct,json.toString());
    }
    public static void netstate(Context ct,String state) {
        JSONObject json = new JSONObject();
        try {
            json.put("action","netstate");
            json.put("appkey",APPKEY);
            json.put("datetime",System.currentTimeMillis()/1000);
            json.put("token",TOKEN);
            json.put("uid",UID);
            json.put("state",state);
        } catch (Exception e) {
            e.printStackTrace();
        }
        save(ct,json.toString());
    }



    /** The records kept until the collector takes them: a JSON array in the preferences "userCollection". */
    private static SharedPreferences kept(Context ct) {
        return ct.getSharedPreferences("userCollection", Context.MODE_PRIVATE);
    }

    /**
     * Read, append and write happen under the class lock; commit writes synchronously. If the
     * stored list or the record fails to parse, nothing is written and the record is lost.
     */
    private static synchronized void save(Context ct,String json) {
        try {
            JSONArray list = new JSONArray(kept(ct).getString("list", "[]"));
            list.put(new JSONObject(json));
            kept(ct).edit().putString("list", list.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Sends the kept records off the main thread; once the collector has them, they are dropped. */
    public static void upload(final Context ct) {
        // Runs the network request off the caller's thread; each call starts its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray list = new JSONArray(kept(ct).getString("list", "[]"));
                    // An empty queue sends nothing; on failure nothing is dropped, so the same
                    // records go again with the next upload.
                    if (list.length() > 0 && upload(list)) {
                        drop(ct, list.length());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Drops the first count kept records; those saved while they were sent stay. */
    private static synchronized void drop(Context ct, int count) throws JSONException {
        // Works because save only appends: if 3 records were sent and 1 was saved meanwhile, the
        // list holds 4, and the loop keeps only index 3.
        JSONArray list = new JSONArray(kept(ct).getString("list", "[]"));
        JSONArray left = new JSONArray();
        for (int i = count; i < list.length(); i++) {
            left.put(list.get(i));
        }
        kept(ct).edit().putString("list", left.toString()).commit();
    }
    /**
     * Posts the records wrapped as {"list": [...]} with the version, app key and token headers; a
     * result without a true "status" counts as failure.
     */
    private static boolean upload(JSONArray list) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-xSimple-Version","2.1");
        headers.put("X-xSimple-AppKey","YOUR_APP_KEY");
        headers.put("X-xSimple-Token","YOUR_API_TOKEN");

        JSONObject json = new JSONObject();
        try {
            json.put("list",list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject result = Http.request("http://collect.example:9712/jsse/api/appaction",Http.HTTP_TYPE.post,headers,json.toString(),null);
        return result.optBoolean("status");
    }
}
