/*
 * Sends HTTP requests through one lazily built, shared Apache HttpClient and reports each outcome
 * as a JSONObject. request builds a GET, POST, PUT or DELETE request, adds the headers and either
 * a raw body or form parameters, then executes it with the context stored by setHttpContext. On a
 * 200 it parses the response text as JSON, decrypting POST responses through EncryptCenter first.
 * Any other result is turned into an errorCode/msg object by buildFailJson. Only thrown exceptions
 * cause a retry, with a growing pause before each attempt.
 */
package com.selvono.msgsync;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Http {
	private static final String TAG = "HttpMsg";

	/**
	 * Built once by getHttpClient and shared by every later request.
	 */
	private static HttpClient mHttpClient;
	/**
	 * Passed to every execute call; holds whatever setHttpContext last stored, null before the
	 * first call.
	 */
	private static HttpContext mHttpContext;
	private static final int BUFFER_SIZE = 1024 * 10;
	/**
	 * Connect timeout 5 s and socket read timeout 30 s, both in milliseconds.
	 */
	private static int CONNECTION_TIME_OUT = 5 * 1000;
	private static int SO_TIME_OUT = 30 * 1000;
	/**
	 * Pool limits: 300 connections per route, 600 in total.
	 */
	private static int DEFAULT_HOST_CONNECTIONS = 300;
	private static int DEFAULT_MAX_CONNECTIONS = 600;
	private static String userAgent = "Mozilla/5.0 (Linux; U; Android "	+ android.os.Build.VERSION.RELEASE + "; zh-cn; "+ android.os.Build.MODEL 
			+ ") AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

	/**
	 * synchronized so that threads racing on the first call cannot build two clients and two
	 * pools.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (mHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			// Waits at most 1000 ms to lease a pooled connection.
			ConnManagerParams.setTimeout(params, 1000);
			HttpConnectionParams.setConnectionTimeout(params,CONNECTION_TIME_OUT);
			HttpConnectionParams.setSoTimeout(params, SO_TIME_OUT);
			ConnManagerParams.setMaxConnectionsPerRoute(params,	new ConnPerRouteBean(DEFAULT_HOST_CONNECTIONS));
			ConnManagerParams.setMaxTotalConnections(params,DEFAULT_MAX_CONNECTIONS);
			/**
			 * 设置expect_continue
			 */
			HttpProtocolParams.setUseExpectContinue(params, true);
			/**
			 * 禁用Stale连接检查
			 */
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			// With redirects off, a 3xx status reaches request as a non-200 failure.
			HttpClientParams.setRedirecting(params, false);
			HttpProtocolParams.setUserAgent(params, userAgent);
			HttpConnectionParams.setTcpNoDelay(params, true);
			HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);

			SchemeRegistry schreg = new SchemeRegistry();
			// Plain sockets serve port 80 and the default SSL factory serves port 443.
			schreg.register(new Scheme("http", PlainSocketFactory	.getSocketFactory(), 80));
			schreg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			/**
			 * ThreadSafeClientConnManager线程安全的管理类
			 */
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schreg);
			
			mHttpClient = new DefaultHttpClient(manager, params);
			
		}
		return mHttpClient;
	}

	public static void setHttpContext(HttpContext c) {
		mHttpContext = c;
	}

	public static HttpContext getHttpContext() {
		return mHttpContext;
	}

	/**
	 * The failure shape that callers receive: "errorCode" plus "msg".
	 */
	public static JSONObject buildFailJson(int errorCode, String msg){
		JSONObject json = new JSONObject();
		try {
			json.put("errorCode", errorCode);
			json.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Uses 1001 as the generic failure code.
	 */
	public static JSONObject buildFailJson(String msg){
		return buildFailJson(1001,msg);
	}
	
	@SuppressLint("NewApi")
	public static JSONObject request(String url, HTTP_TYPE type, Map<String, String> header, String body, Map<String, String> param) {
		// Allows up to three attempts.
		return request(url, type, header, body, param, 3);//正常最多3次请求
	}
	/**
	 * A tryTimes of -1 means unlimited attempts. A tryTimes of 0 or any other negative skips the
	 * loop and returns the "exception" failure.
	 */
	public static JSONObject request(String url, HTTP_TYPE type, Map<String, String> header, String body, Map<String, String> param, int tryTimes) {
		if(url==null || "".equals(url)){
			return buildFailJson("null host");
		}
		
		if(tryTimes == -1){
			tryTimes = Integer.MAX_VALUE;
		}
		
		int tryTime = 0;
		// The pause runs before every attempt, including the first. It grows by 100 ms after each
		// failure and is capped at 3000 ms: 10, 110, 210 … 3000.
		int wait = 10;
		while(tryTime<tryTimes) {
			try {
				Thread.sleep(wait);

				// A malformed URL returns at once, with no further attempts.
				if(!url.startsWith("http")){
					return buildFailJson("err host");
				}
										
				if (header == null) {
					header = new HashMap<String, String>();
				}
					
				Log.d(TAG, type+">>>" + "url:" + url);
				HttpUriRequest method = null;
				HttpResponse response = null;

				if (type == HTTP_TYPE.get) {
					method = new HttpGet(url);
					for (Entry<String, String> en : header.entrySet()) {
						method.addHeader(en.getKey(), en.getValue());
					}
					response = getHttpClient().execute(method, getHttpContext());
				} else {
					// Starts as a POST and is swapped for PUT or DELETE, so any non-GET type is
					// sent with an entity-capable request.
					method = new HttpPost(url);
					if (type == HTTP_TYPE.put) {
						method = new HttpPut(url);
					} else if (type == HTTP_TYPE.delete) {
						method = new MyHttpDelete(url);
					}
					for (Entry<String, String> en : header.entrySet()) {
						method.addHeader(en.getKey(), en.getValue());
					}
					// A non-empty body takes precedence over param. If both are absent, no entity
					// is sent.
					if (body != null && !"".equals(body)) {
						((HttpEntityEnclosingRequestBase) method).setEntity(new StringEntity(body, HTTP.UTF_8));
					} else {
						if (param != null) {
							List<NameValuePair> paramlist = new ArrayList<NameValuePair>();
							for (Entry<String, String> en : param.entrySet()) {
								paramlist.add(new BasicNameValuePair(en.getKey(), en.getValue()));
							}
							((HttpEntityEnclosingRequestBase) method).setEntity(new UrlEncodedFormEntity(paramlist, HTTP.UTF_8));
						}
					}
					response = getHttpClient().execute(method, getHttpContext());
				}
				int sCode = response.getStatusLine().getStatusCode();
				Log.d(TAG,"<<<"+sCode);
				if (sCode == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(response.getEntity(),"UTF-8");
					// Only POST responses pass through decryption. PUT and DELETE responses are
					// parsed as they are.
					if(HTTP_TYPE.post == type){
						result = EncryptCenter.getInstance().decryptXsimple(url,result);
					}
					Log.d(TAG, "<<<url:" + url);
					try {
						return new JSONObject(result);
					} catch (Exception ae) {
						ae.printStackTrace();
						// Text that is not JSON comes back as a failure with code 1001 and the raw
						// text as msg.
						return buildFailJson(result);
					}
				}else{
					// Non-200 statuses come back with the status negated as errorCode, so 404
					// becomes -404. Since redirects are off, 3xx also lands here. The answer is read
					// to its end, which hands the connection back to the pool.
					EntityUtils.consume(response.getEntity());
					return buildFailJson(-sCode,"network exception");
				}
			} catch (Exception e) {
				// Timeouts, I/O and parse errors end up here, and the loop tries again.
				e.printStackTrace();
			}
			wait+=100;
			if(wait>3000){
				wait = 3000;
			}
			tryTime++;
		}
		
		// Reached only after every attempt has thrown.
		Log.e(TAG,"err");
		return buildFailJson("exception");
	}

	public enum HTTP_TYPE {
		get, post, put, delete
	}
}
