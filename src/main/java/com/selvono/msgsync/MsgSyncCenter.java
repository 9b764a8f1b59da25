/*
 * Central singleton that keeps connection settings and login state in SharedPreferences, sends
 * authenticated POST requests to a configured HTTP host, and pulls queued messages. getInstance
 * must run first, since it loads the saved values; initConfig and login then supply the host, the
 * push-service settings and the token that every non-login request needs. All traffic goes through
 * requst, which adds auth headers, logs a masked copy, encrypts the body and checks each reply for
 * a code of 200 that forces an offline reset. startGetMsg loops on background threads, fetching
 * batches, dropping messages already stored for the user and acknowledging them until the server
 * reports no more. logout cancels pending background requests and stops the push service before
 * telling the server.
 */
package com.selvono.msgsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selvono.msgsync.util.UserCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgSyncCenter {	
	/**
	 * Created lazily by getInstance; once it exists, later calls ignore their Context argument.
	 */
	private static MsgSyncCenter self;
	private Context ct;
	private SharedPreferences sp;
	/**
	 * Bound to the Looper of the thread that first calls getInstance, and message batches are
	 * delivered through it, so that first call must come from a thread with a Looper, normally the
	 * main thread.
	 */
	private Handler hMainTread;
	private String httpHost;
	private String httpUser;
	private String httpToken;
	private String userSystem;
	private String userId;
	private String xmppHost;
	private int xmppPort;
	private String xmppUser;
	private String xmppPwd;
	private String mqttServer;
	private String mqttUserId;
	private String appkey;
	private DwlineListener dwlineListener;
	
	public interface RequstListener{
		public void success(JSONObject result);
		public void faild(JSONObject result);
	}
	
	public interface DwlineListener{
		public void dwline();
	}
	
	public interface GetMsgCallback{
		public void newMsg(JSONArray msgs);
		public void err(JSONObject t);
	}
	
	// 获取中心实例，如果是第一次初始化，则进行初始化
	public static MsgSyncCenter getInstance(Context ct){
		if(self == null){
			self = new MsgSyncCenter();
			self.ct = ct;
			self.init();
		}
		return self;
	}
	
	/**
	 * Background request tasks still in flight; each removes itself when it finishes or is
	 * cancelled, and logout cancels whatever remains.
	 */
	List<AsyncTask> listRequest = new ArrayList<AsyncTask>();
	private void init(){
		// 数据存储接口
		sp = ct.getSharedPreferences("msgSyncCenter", Context.MODE_PRIVATE);
		
		// Empty strings mean "not set"; an empty httpToken blocks every request except login.
		httpHost = sp.getString("httpHost", "");
		httpUser = sp.getString("httpUser", "");
		httpToken = sp.getString("httpToken", "");
		userSystem = sp.getString("userSystem", "");
		userId = sp.getString("userId", "");
		
		xmppHost = sp.getString("xmppHost", "");
		xmppPort = sp.getInt("xmppPort", 5222);
		xmppUser = sp.getString("xmppUser", "");
		xmppPwd = sp.getString("xmppPwd", "111111");
		mqttServer = sp.getString("mqttServer", "");
		mqttUserId = sp.getString("mqttUserId", "");
		appkey = sp.getString("appkey", "");
		
		hMainTread = new Handler();
	}
	
	// 通讯接口配置，登录之前需要先配置
	public void initConfig(String httpHost,String xmppHost,int xmppPort,String xmppUser,String xmppPwd,
			String mqttServer,String mqttUserId,String appkey){
		if(!httpHost.startsWith("http"))
		{
			httpHost=  "http://"+ httpHost;
		}
		
		this.httpHost = httpHost;
		this.xmppHost = xmppHost;
		this.xmppPort = xmppPort;
		this.xmppUser = xmppUser;
		this.xmppPwd = xmppPwd;
		this.mqttServer = mqttServer;
		this.mqttUserId = mqttUserId;
		this.appkey = appkey;
		
		SharedPreferences.Editor et = sp.edit();
		et.putString("httpHost", httpHost);
		// The httpUser written here is the current field value, not a parameter, and the auth
		// token is not stored by this method.
		et.putString("httpUser", httpUser);
		et.putString("xmppHost", xmppHost);
		et.putInt("xmppPort", xmppPort);
		et.putString("xmppUser", xmppUser);
		et.putString("xmppPwd", xmppPwd);
		et.putString("mqttServer", mqttServer);
		et.putString("mqttUserId", mqttUserId);
		et.putString("appkey", appkey);
		et.commit();
	}
	
	/**
	 * Stores the broadcast action that handlePushMsg uses; an empty action turns those broadcasts
	 * off.
	 */
	public void setMsgCallback(String action){
		sp.edit().putString("msgCallback", action).commit();
	}
	
	public void requstInBackground(final String url, final JSONObject json,final  RequstListener l){
		requstInBackground(url, json, 3, l);
	}
	
	@SuppressLint("NewApi")
	public void requstInBackground(final String url, final JSONObject json, final int tryTimes, final RequstListener l){
		// Runs requst with the given retry count on a new cached thread pool for each call, then
		// reports to the listener on the main thread.
		AsyncTask<Void,Void,JSONObject> task = new AsyncTask<Void,Void,JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				return requst(url, json,tryTimes);
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
				// Removing the finished task keeps listRequest limited to live requests, so logout
				// only cancels those.
				listRequest.remove(this);
                if (l != null) {
                    // A null result becomes a -1 failure; otherwise success needs code 0,
                    // errorCode 0 or status true, and a missing key counts as failure (500 or
                    // false). Example: {"code":0} succeeds, while {"code":3} and {} fail.
                    if(result == null)
		    	    {
                    	l.faild(Http.buildFailJson(-1, "network exception"));
		    	    }
                    else if(result.optInt("code",500)==0||result.optInt("errorCode",500)==0||result.optBoolean("status"))
                    {
                        l.success(result);
                    }
                    else 
                    {
                        l.faild(result);
                    }
                }
			}
			
			@Override
			protected void onCancelled() {
				listRequest.remove(this);
				if(l!=null){
					// A cancelled task, as logout produces, still reaches the listener as a
					// failure.
					l.faild(Http.buildFailJson("cancel"));
				}
			}
		};
		listRequest.add(task);
		task.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	public JSONObject requst(String url, JSONObject json){
		return requst(url, json, 3);
	}
	public JSONObject requst(final String url, JSONObject json, int tryTimes){
		JSONObject r;
		// Without a token only the login path may go out; any other path gets a failure object at
		// once, with no network call.
		if("".equals(httpToken)&&(!"/api/v3/mchl/login".equals(url))){
			r = Http.buildFailJson("no token");
		}else{
			HashMap<String, String> header = new HashMap<String, String>();
			header.put("X-xSimple-AuthToken", httpToken);
			header.put("X-xSimple-LoginName", httpUser);
			header.put("X-xSimple-SysCode", userSystem);
			header.put("X-xSimple-SysUserID", userId);
			header.put("X-xSimple-appKey", appkey);
			header.put("X-xSimple-EM", EncryptCenter.getInstance().getCurrentServerVersion());
			
			String _url = httpHost + url;
			
			// 记录的请求头中不包含登录token，请求体中不包含登录的账号密码
			HashMap<String, String> logHeader = new HashMap<String, String>(header);
			// The logged copy masks the token, and the login body is masked too because it carries
			// the credentials.
			logHeader.put("X-xSimple-AuthToken", "***");
			UserCollection.network(ct, Http.HTTP_TYPE.post+">>>url:"+_url+",header:"+logHeader+",body:"+("/api/v3/mchl/login".equals(url) ? "***" : json));
			
			// The body is encrypted together with the full URL before it is sent.
			String body = EncryptCenter.getInstance().encryptJson(_url,json.toString());
			
			// tryTimes is passed on to Http.request; onPostExecute treats a null result as a
			// network failure.
			JSONObject result = Http.request(_url, Http.HTTP_TYPE.post, header, body, null, tryTimes);
			// Run on the main thread for every path except logout: a reply whose code is 200 fires
			// the offline listener and wipes the login through stop. Example: a getMsgs reply of
			// {"code":200} ends the session, while {"code":0} does not.
			new Handler(Looper.getMainLooper()).post(new Runnable() {					
					@Override
					public void run() {
						if(!"/api/v3/mchl/logout".equals(url))
		    			{
		    				if(result != null)
		        			{
		    					if(200 == result.optInt("code",500))
		    					{
		    						dwline();
		    						stop();
		    					}
		        			}
		    			}
					}
				});
			
			r = result;
		}
		return r;
	}
	
	/**
	 * Only one listener is kept; a new one replaces the previous one.
	 */
	public void addDwlineListener(DwlineListener callback){
		this.dwlineListener = callback;
	}
	
	private void dwline(){
		if(dwlineListener != null){
			dwlineListener.dwline();
		}
	}
	
	/**
	 * Clears the token in memory and in storage and resets loginInfo to "{}", then stops the push
	 * service; httpUser, userId and userSystem are left in place.
	 */
	private void stop(){
		httpToken = "";
		sp.edit().putString("httpToken", "").commit();
		sp.edit().putString("loginInfo", "{}").commit();
		new ServiceManager(ct).stopService();
	}
	
	public void startGetMsg(String type, final GetMsgCallback cb){
		// "all" starts both loops, "sys" starts only system messages, and any other value, null
		// included, starts only IM messages. Each loop repeats while its fetch returns true.
		if("all".equalsIgnoreCase(type)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean canCallAgin;
					do{
						canCallAgin = getSysMsg(cb);
					}while(canCallAgin);
				}
			}).start();
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean canCallAgin;
					do{
						canCallAgin = getIMMsg(cb);
					}while(canCallAgin);
				}
			}).start();
		}else if("sys".equalsIgnoreCase(type)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean canCallAgin;
					do{
						canCallAgin = getSysMsg(cb);
					}while(canCallAgin);
				}
			}).start();
		}else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean canCallAgin;
					do{
						canCallAgin = getIMMsg(cb);
					}while(canCallAgin);
				}
			}).start();
		}
	}
	
	/**
	 * Fetches up to 10 IM messages and returns true only when the batch was acknowledged and the
	 * server says more remain. It shares the instance lock with getSysMsg, so the two loops
	 * started by "all" take turns instead of overlapping.
	 */
	private synchronized boolean getIMMsg(final GetMsgCallback cb){
		try{
			JSONObject json = new JSONObject(); 
			json.put("count", 10);
			
			// 请求网络
			JSONObject result = requst("/api/v3/receive/getIMMsgs",json);
			// A null result throws here and the outer catch returns false; missing or empty data
			// also ends the loop, passing the raw result to err.
			JSONObject dataJson = result.optJSONObject("data");
			JSONArray dataArray = dataJson == null ? null : dataJson.optJSONArray("data");
			// 请求错误或未取到消息
			if(dataArray==null||dataArray.length()==0){
				if(cb!=null){
					cb.err(result);
				}
				return false;
			}
			final JSONArray data = new JSONArray();
			
			// 检查缓存状态，不存在则回调，并存到缓存表中
			PushMsgDao dao = new PushMsgDao(ct);
			for(int i=0;i<dataArray.length();i++){
				try{
					JSONObject msg = dataArray.getJSONObject(i);
					JSONObject param = msg.optJSONObject("param");
					String id = param.optString("msgID", "");
					if(dao.exist(id, httpUser)){
						continue;
					}
					String sender = param.optString("senderId", "");
					String time = param.optString("sendTime", "");
					String version = param.optString("msgVersion", "");
					JSONObject content = msg.optJSONObject("msgContent");
					if(content==null){
						continue;
					}
					String type = content.optString("type", "");
					
					dao.save(id, httpUser, sender, time, version, type, content.toString());
					data.put(msg);
					// 打印消息文本
					Log.d("getMsgSuccess", "" + msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    	// The batch is posted even when every message was a duplicate, so newMsg can receive
	    	// an empty array.
	    	hMainTread.post(new Runnable() {
				@Override
				public void run() {
					if(cb!=null){
						cb.newMsg(data);
					}
				}
			});
	    	// The batch is acknowledged by sending back clientMaxVer; without that value nothing
	    	// is acknowledged and the loop stops.
	    	String clientMaxVer = dataJson.optString("clientMaxVer", "");
	    	if("".equals(clientMaxVer)){
	    		return false;
	    	}
	    	JSONObject reportJson = new JSONObject();
	    	reportJson.put("clientMaxVer", clientMaxVer);
	    	JSONObject reportResult = requst("/api/v3/msgReport/msgReport",reportJson);
	    	JSONObject report = reportResult.optJSONObject("data");
	    	// hasMore defaults to "yes", so only an explicit "no" or a missing data object stops
	    	// the loop; for example, {"data":{}} fetches again.
	    	return report != null && !"no".equals(report.optString("hasMore", "yes"));
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Same fetch, de-duplicate, deliver and acknowledge flow as getIMMsg, using the system-message
	 * endpoint and the same per-user message store.
	 */
	private synchronized boolean getSysMsg(final GetMsgCallback cb){
		try{
			JSONObject json = new JSONObject(); 
			json.put("count", 10);
			
			// 请求网络
			JSONObject result = requst("/api/v3/receive/getMsgs",json);
			JSONObject dataJson = result.optJSONObject("data");
			JSONArray dataArray = dataJson == null ? null : dataJson.optJSONArray("data");
			// 请求错误或未取到消息
			if(dataArray==null||dataArray.length()==0){
				if(cb!=null){
					cb.err(result);
				}
				return false;
			}
			final JSONArray data = new JSONArray();
			// 检查缓存状态，不存在则回调，并存到缓存表中
			PushMsgDao dao = new PushMsgDao(ct);
			for(int i=0;i<dataArray.length();i++){
				try{
					JSONObject msg = dataArray.getJSONObject(i);
					JSONObject param = msg.optJSONObject("param");
					String id = param.optString("msgID", "");
					if(dao.exist(id, httpUser)){
						continue;
					}
					String sender = param.optString("senderId", "");
					String time = param.optString("sendTime", "");
					String version = param.optString("msgVersion", "");
					JSONObject content = msg.optJSONObject("msgContent");
					if(content==null){
						continue;
					}
					String type = content.optString("type", "");
					
					dao.save(id, httpUser, sender, time, version, type, content.toString());
					data.put(msg);
					// 打印消息文本
					Log.d("getMsgSuccess", "" + msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    	hMainTread.post(new Runnable() {
				@Override
				public void run() {
					if(cb!=null){
						cb.newMsg(data);
					}
				}
			});
	    	String clientMaxVer = dataJson.optString("clientMaxVer", "");
	    	if("".equals(clientMaxVer)){
	    		return false;
	    	}
	    	JSONObject reportJson = new JSONObject();
	    	reportJson.put("clientMaxVer", clientMaxVer);
	    	JSONObject reportResult = requst("/api/v3/msgReport/msgReport",reportJson);
	    	JSONObject report = reportResult.optJSONObject("data");
	    	return report != null && !"no".equals(report.optString("hasMore", "yes"));
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The broadcast is limited to this app's package and carries the JSON as a string, so json
	 * must be non-null.
	 */
	public void handlePushMsg(String type, JSONObject json){
		String action = sp.getString("msgCallback", "");
		if(!"".equals(action)){
			Intent it = new Intent(action);
			it.setPackage(ct.getPackageName());
			it.putExtra("package", ct.getPackageName());
			it.putExtra("type", type);
			it.putExtra("data", json.toString());
			ct.sendBroadcast(it);
		}
	}
	
	// 发送消息接口
	public void sendMsg(String requestUrl, JSONObject json, RequstListener l){
		// 接口性的异步请求，直接调用接口，由接口进行异步处理
		requstInBackground(requestUrl, json,l);
	}
	
	// 检查是否已经登录
	public boolean isLogined(){
		// Needs a token and a stored USER_LOGOUT of false; if the flag was never written, the user
		// counts as logged out.
		return !"".equals(httpToken)&&!sp.getBoolean("USER_LOGOUT", true);
	}
	
	// 获取登录token
	public String getHttpToken(){
		return httpToken;
	}
	
	// 获取登录loginName
	public String getHttpUser(){
		return httpUser;
	}
	
	// 切换用户
	public void setHttpUser(String id){
		// Only the in-memory value changes, which affects request headers and the per-user message
		// store; storage keeps the old name until the next login.
		httpUser = id;
	}
	
	// 获取loginId
	public String getUserId(){
		return userId;
	}
		
	// 获取userSystem
	public String getUserSystem(){
		return userSystem;
	}
	
	// 获取登录信息
	public String getLoginInfo(){
		return sp.getString("loginInfo", "{}");
	}
	
	public void login(final JSONObject json, final RequstListener l){
		requstInBackground("/api/v3/mchl/login",json, new RequstListener() {
			
			@Override
			public void success(JSONObject result) {
				// Only a reply with a data object counts; without one the caller gets a -3 failure
				// even though the request itself succeeded.
				JSONObject json = result.optJSONObject("data");
				if(json!=null){
					httpToken = json.optString("authToken", "");
					httpUser = json.optString("loginName", "");
					userSystem = json.optString("userSystem", "");
					userId = json.optString("id", "");
					sp.edit().putString("httpToken", httpToken).commit();
					sp.edit().putString("httpUser", httpUser).commit();
					sp.edit().putString("userSystem", userSystem).commit();
					sp.edit().putString("userId", userId).commit();
					sp.edit().putString("loginInfo", result.optJSONObject("data").toString()).commit();
					UserCollection.login(ct, appkey, httpToken, userId);
					// The push service starts only after the token is saved, using the xmpp and
					// mqtt settings given to initConfig.
					ServiceManager manager = new ServiceManager(ct);
					manager.initConfig(xmppUser, xmppPwd, xmppHost, xmppPort, mqttServer, mqttUserId, appkey);
					manager.startService();
					if(l!=null){
						l.success(result);
					}
				}else if(l!=null){
					l.faild(Http.buildFailJson(-3, "err data format"));
				}
			}
			
			@Override
			public void faild(JSONObject result) {
				if(l!=null){
					l.faild(result);
				}
			}
		});
	}
	
	public void loadGroupList(final JSONObject json, final RequstListener l){
		requstInBackground("/api/v3/chat_group/group_list",json, new RequstListener() {
			@Override
			public void success(JSONObject result) {
				if(l!=null){
					l.success(result);
				}
			}
			
			@Override
			public void faild(JSONObject result) {
				if(l!=null){
					l.faild(result);
				}
			}
		});
	}
	
	public void addTopic(String topic){
		ServiceManager manager = new ServiceManager(ct);
		manager.addTopic(topic);
	}
	
	public void deleteTopic(String topic){
		ServiceManager manager = new ServiceManager(ct);
		manager.deleteTopic(topic);
	}
	
	/**
	 * Pending requests are cancelled first, so their listeners get "cancel" failures, and the
	 * service is stopped before the server call, whatever that call returns.
	 */
	public void logout(JSONObject bizInput, final RequstListener l){
		// 停止未结束的网络请求
		for(AsyncTask task : listRequest){
			task.cancel(true);
		}
		listRequest.clear();
		// 停止服务
		ServiceManager manager = new ServiceManager(ct);
		manager.stopService();
		
		try {
			JSONObject json = new JSONObject();
			if(bizInput!=null){
				json.put("bizInput", bizInput);
			}
			// requst skips its code-200 check for this path; local login state is cleared only on
			// success, so a failed logout keeps the token.
			requstInBackground("/api/v3/mchl/logout",json, new RequstListener() {
				
				@Override
				public void success(JSONObject result) {
					stop();
					if(l!=null){
						l.success(result);
					}
				}
				
				@Override
				public void faild(JSONObject result) {
					if(l!=null){
						l.faild(result);
					}
				}
			});
		} catch (Exception e) {
			// Reached when the request body cannot be built, for example if putting bizInput
			// fails.
			if(l!=null){
				l.faild(Http.buildFailJson(-2, "exception"));
			}
		}
	}
	
	/**
	 * Other stored settings stay; only messages saved under the current httpUser are deleted.
	 */
	public void clearCurUserData(){
		sp.edit().putString("httpToken", "").commit();
		httpToken = "";
		new PushMsgDao(ct).clearByUser(httpUser);
	}
	
	public void clearAllData(){
		// Removes every stored value, including host settings and msgCallback, but in-memory
		// fields other than httpToken keep their values.
		sp.edit().clear().commit();
		httpToken = "";
		new PushMsgDao(ct).clear();
	}
}
