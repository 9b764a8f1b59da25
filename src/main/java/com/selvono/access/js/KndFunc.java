/*
 * Lets pages running in a WebView use native features. Most entry points take a JSON string from
 * the page and read the fields they need: HTTP proxying, uploads and downloads, dialing, SMS,
 * email, contacts, location, map screens, reminders and screen navigation. Results go back by
 * calling a page function whose name arrived in the JSON, usually sCallback on success and
 * fCallback on failure. Most callbacks go through callBackHtml, which posts onto mHandler and
 * loads a javascript: URL in mWebView, so an instance whose methods call back needs a constructor
 * that sets both. Transferred files are recorded in IMFileDao so that repeated requests reuse
 * local copies.
 */
package com.selvono.access.js;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.selvono.AppContext;
import com.selvono.access.AccessInstance;
import com.selvono.access.gaodemap.GaodeMapInstance;
import com.selvono.access.gaodemap.entity.BLocation;
import com.selvono.access.util.BitmapUtil;
import com.selvono.app.other.Map_change_error_next_Activity;
import com.selvono.app.other.Open_Map_Activity;
import com.selvono.app.other.SettingActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.IMFileDao;
import com.selvono.net.FileCallbackListenner;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.remind.RemindUtil;
import com.selvono.remind.entity.RemindEvent;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.IMFileManager;
import com.selvono.utils.KeyBoardUtils;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.xsimple.crm.formal.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several methods cast mContext to Activity to finish it, set a result or start screens for a
 * result, so for those calls the context given to a constructor must be an Activity.
 */
public class KndFunc {

	private static final String TAG = "KND";
	private Context mContext;
	private Handler mHandler = null;
	private WebView mWebView = null;
	/**
	 * Success payload {"status":true}, built on the first goDownload call and reused for every
	 * later download success on this instance.
	 */
	private JSONObject successJson ;
	private String selCallback;
	/**
	 * Upload and download records. They are looked up by path and size, by URL or by sha, so that
	 * repeated requests skip the transfer when the recorded file still exists.
	 */
	private IMFileDao mIMFileDao;
	/**
	 * Thumbnail bounds handed to BitmapUtil.bitmapToString in fileDispose: 150 by 150 at quality
	 * 80.
	 */
	private static final int mWidth = 150;

	private static final int mHeight = 150;
	private static final int mQuality = 80;

	/**
	 * Result code that setAccountData sets on the hosting activity. It is public and not final, so
	 * other code can read or change it.
	 */
	public static int RESULT_CODE_SEARCH = 2;

	/**
	 * Receives the page's backFunc name in getLoginInfo. Only the four-argument constructor sets
	 * it, so with the other constructors backFunc is ignored.
	 */
	private WebViewActivity.IfGoBack ifGoBack = null;

	/**
	 * Sets the handler and WebView that every page callback goes through.
	 */
	public KndFunc(Context context, Handler mHandler, WebView webView) {
		this.mWebView = webView;
		this.mHandler = mHandler;
		this.mContext = context;
		mIMFileDao = new IMFileDao(mContext);
	}

	public KndFunc(Context context, Handler mHandler, WebView webView, WebViewActivity.IfGoBack ifGoBack) {
		this.mWebView = webView;
		this.mHandler = mHandler;
		this.mContext = context;
		this.ifGoBack = ifGoBack;
		mIMFileDao = new IMFileDao(mContext);
	}

	/**
	 * Leaves mHandler and mWebView null. It suits only callers that never reach callBackHtml,
	 * because that method posts through mHandler.
	 */
	public KndFunc(Context context) {
		this.mContext = context;
		mIMFileDao = new IMFileDao(mContext);
	}

	/**
	 * Builds the login payload from the cached user_info JSON. It nests the cached user_info_crm
	 * JSON under "data", adds the host and the staff and superior fields from AppContext, and adds
	 * the stored permission data as funcOpera. The whole object is sent to sCallback as one JSON
	 * string.
	 */
	@JavascriptInterface
	public void getLoginInfo(String json) {

		try {
			JSONObject jsonObject = new JSONObject(json);
			// When the page names no callback, the default page function KND.NativeCb.setLoginInfo
			// receives the result.
			String sCallback = jsonObject.optString("sCallback", "KND.NativeCb.setLoginInfo");
			String backFunc = jsonObject.optString("backFunc", "");

			// The back handler is replaced even when backFunc is missing, in which case it becomes
			// an empty string.
			if (this.ifGoBack != null) {
				this.ifGoBack.setGoBackJs(backFunc);
			}

			String value = (String) DataCache.getInstance().get("user_info");

			String data = (String) DataCache.getInstance().get("user_info_crm");
			// Empty cache entries become "{}" so that the JSONObject constructors below parse an
			// empty object instead of throwing.
			if (TextUtils.isEmpty(value)) {
				value = "{}";
			}
			if (TextUtils.isEmpty(data)) {
				data = "{}";
			}
            JSONObject object = new JSONObject(value);
			JSONObject object_data = new JSONObject(data);
			object.put("data", object_data);
			object.put("host", AppContext.getInstance().getAppHost());
			object.put("staffId", AppContext.getInstance().getUserCRM_id());     //id会很大所以用String
			object.put("superName", AppContext.getInstance().getUserCRM_superName()); //上级名称
			object.put("superHeadPhotoUrl", AppContext.getInstance().getUserCRM_superHeadPhotoUrlt()); //上级头像
            object.put("superId", AppContext.getInstance().getUserCRM_superId()); //上级id
            object.put("headPhotoUrl", AppContext.getInstance().getUserCRM_headPhotoUrl()); //头像不会为空所以不需要判断
			// funcOpera is added only when the stored permission JSON contains a "data" object;
			// otherwise the key is absent from the payload.
			JSONObject funcOperaJson = new JSONObject(PreferenceUtils.getInstance().getString("user_info_permission", "{}"));
			if (funcOperaJson != null) {
				JSONObject dataJson = funcOperaJson.optJSONObject("data");
				if (dataJson != null) {
					object.put("funcOpera", dataJson);
				}
			}
			callBackHtml(sCallback, object.toString());

		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}

	}
	
	/**
	 * Sends an HTTP request on the page's behalf. A missing network and then an empty reqURL are
	 * each reported to fCallback as {"status":"error","msg":...}, in that order of checking.
	 * Otherwise the headers and "datas" objects are copied into string maps, a request type is
	 * chosen, and the response goes through ReqInterfaceProxy.
	 */
	@JavascriptInterface
	public void reqInterfaceProxy(String json) {
		
		HashMap<String, String> headerData = new HashMap<String, String>();
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			String reqURL = jsonObject.optString("reqURL");
			Log.e("TAG",json);
			String reqType = jsonObject.optString("reqType");
			String sCallback = jsonObject.optString("sCallback");
			String fCallback = jsonObject.optString("fCallback");
			// Only the exact string "1" turns native decryption off below; a missing key defaults
			// to "0".
			String nativeDecode = jsonObject.optString("nativeDecode","0");

			if ( !Util.isNetConnect(mContext) ){
				JSONObject jsonObject_error = new JSONObject();
				try {
					jsonObject_error.put("status", "error");
					jsonObject_error.put("msg", mContext.getResources().getString(R.string.net_unavailable_prompt));
				} catch (JSONException e1) {
				}
				callBackHtml(fCallback, jsonObject_error.toString());
				return;
			}
			
			// optString returns an empty string for a missing key, so the empty check is the case
			// that catches an absent reqURL.
			if ( reqURL == null || reqURL.equals("") ){
				
				JSONObject jsonObject_error = new JSONObject();
				try {
					jsonObject_error.put("status", "error");
					jsonObject_error.put("msg", mContext.getResources().getString(R.string.html_address_is_null));
				} catch (JSONException e1) {
				}
				callBackHtml(fCallback, jsonObject_error.toString());
				return;
				
			}


			JSONObject headerJsonObject = jsonObject.optJSONObject("header");
			if (headerJsonObject != null) {
				try {
					Iterator<?> it = headerJsonObject.keys();
					while (it.hasNext()) {
						String key = it.next().toString();
						// optString turns non-string values into text, so a header value of 5 is
						// sent as "5". The same holds for datas entries below.
						String value = headerJsonObject.optString(key);
						headerData.put(key, value);
            }
        } catch (Exception e) {
          e.printStackTrace();
        }
			}

			HashMap<String,String> postData = new HashMap<String,String>();
			JSONObject datasJsonObj = jsonObject.optJSONObject("datas");
			if ( datasJsonObj != null ){
				try {
					Iterator<?> it = datasJsonObj.keys();
        while( it.hasNext() ){
            String key = it.next().toString();
            String value = datasJsonObj.optString(key);
						postData.put(key, value);
        }
			} catch (Exception e) {
			    e.printStackTrace();
        }
			}
			
			String bodyData = jsonObject.optString("body");
			
			OkHttpManager.REQUEST_TYPE type;
			// The get, put and delete types match case-insensitively. Anything else becomes a
			// POST: postString when body is non-empty, plain form post otherwise. Example: reqType
			// "POST" with body "{\"a\":1}" gives postString, and a missing reqType with no body
			// gives post.
			if ("get".equalsIgnoreCase(reqType)) {
				type = OkHttpManager.REQUEST_TYPE.get;
			} else if ("put".equalsIgnoreCase(reqType)) {
				type = OkHttpManager.REQUEST_TYPE.put;
			} else if ("delete".equalsIgnoreCase(reqType)) {
				type = OkHttpManager.REQUEST_TYPE.delete;
			} else {
				if (!TextUtils.isEmpty(bodyData)) {
					type = OkHttpManager.REQUEST_TYPE.postString;
				} else {
					type = OkHttpManager.REQUEST_TYPE.post;
				}
			}
			
			OkRequest request = OkHttpManager.request(mContext, type);
			request.setUrl(reqURL);
			request.setContent(bodyData);
			request.setHeaders(headerData);
			request.setParams(postData);
			if(nativeDecode.equals("1")){
				request.setNoDecrypt(true);
			}else{
				request.setNoDecrypt(false);
			}

			// No loading indicator is shown. Completion reaches the page only through the
			// sCallback or fCallback names held by ReqInterfaceProxy.
			request.setShowLoading(false);
			request.execute(new ReqInterfaceProxy(sCallback, fCallback));
			
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
		
	}
	
	/**
	 * Hides the soft keyboard before finishing the hosting activity.
	 */
	@JavascriptInterface
	public void goNative() {
		if (mContext != null) {
			Log.e("Tag","返回");
			KeyBoardUtils.closeKeybord(mContext);
			((Activity) mContext).finish();
		}
	}

	/**
	 * Posts the calendar-refresh event first, so it fires even when the JSON turns out to be
	 * invalid. With non-empty JSON it sets result code 200 with callFun and param extras for the
	 * opening screen, then finishes. With null or empty input it just finishes. A parse failure
	 * leaves the activity open.
	 */
	@JavascriptInterface
	public void goNative(String json) {
		EventBus.getDefault().post(PubConstant.REFRESH_CALENDER_DATA);
		if(json!=null && !json.equals("")){
			try {
				JSONObject jsonObject = new JSONObject(json);
				String callFun  = jsonObject.optString("callFun");
				String param = jsonObject.optString("param");
				if (mContext != null) {
					KeyBoardUtils.closeKeybord(mContext);
					Intent intent = new Intent();
					intent.putExtra("callFun", callFun);
					intent.putExtra("param", param);
					((Activity) mContext).setResult(200, intent);
					((Activity) mContext).finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			if (mContext != null) {
				KeyBoardUtils.closeKeybord(mContext);
				((Activity) mContext).finish();
			}
		}
		
		
	}

	@JavascriptInterface
	public void goBack(){
		if (mContext != null) {
			KeyBoardUtils.closeKeybord(mContext);
			((Activity) mContext).finish();
		}
	}

	/**
	 * 检查网络
	 * @param json
	 * type为netstate时回传网络是否可用，nettype时回传网络类型，否则回传 是否可用/网络类型
	 */
	@JavascriptInterface
	public void checkNetwork(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String sCallback = jsonObject.optString("sCallback");
			String type = jsonObject.optString("type");

			ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			// isNet is false when there is no active network at all.
			boolean isNet = mNetworkInfo != null ? mNetworkInfo.isAvailable() : false;
			// Example replies: type "netstate" gives "true"; "nettype" gives the type name, such
			// as "WIFI"; any other type gives "true/WIFI". With no active network, every type
			// except netstate gives "false/".
			if ("netstate".equals(type)) {
				callBackHtml(sCallback, "" + isNet);
			} else {
				// 获取网络类型
				if (mNetworkInfo != null) {
					String state = mNetworkInfo.getTypeName();
					if ("nettype".equals(type)) {
						callBackHtml(sCallback, state);
					} else {
						callBackHtml(sCallback, isNet + "/" + state);
					}
				} else {
					callBackHtml(sCallback, isNet + "/");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
		
	/**
	 * Runs the page function name with value as its single string argument. Posting through
	 * mHandler moves the loadUrl call off the JavaScript bridge thread onto the handler's thread,
	 * which must be the WebView's thread. An empty value calls name() with no argument. name
	 * itself is inserted as script text without escaping.
	 */
	private void callBackHtml(final String name, final String value ) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mWebView != null) {
					if (TextUtils.isEmpty(value)) {
						mWebView.loadUrl("javascript:"+name+"();");
					} else {
						// backslashes and single quotes are escaped so the value reaches the page as it is
						mWebView.loadUrl("javascript:"+name+"('"+value.replaceAll("\\\\/", "/").replace("\\", "\\\\").replace("'", "\\'")+"');");
					}
				}
			}
		});
	}

	/**
	 * Before calling the page, every "summary" in a top-level "data" array is URL-encoded, so "a
	 * b" becomes "a+b". The resulting JSON goes into single quotes without backslash or quote
	 * escaping. If value1 is not a JSON object, val stays null and name() is called with no
	 * argument.
	 */
	private void callBackHtmlReq(final String name,String value1) {
		String val = null;
		try {
			JSONObject jsonObject = new JSONObject(value1);

			JSONArray data = jsonObject.optJSONArray("data");
			if(data!=null){
				for(int i=0;i<data.length();i++){
					JSONObject object= data.getJSONObject(i);
					if(object.has("summary")){
						try {
							object.put("summary", URLEncoder.encode(object.optString("summary"),"UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

				}
			}
			val = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String value = val;
		mHandler.post(new Runnable() {
			public void run() {
				if (mWebView != null) {
					if (TextUtils.isEmpty(value)) {
						mWebView.loadUrl("javascript:"+name+"();");
					} else {
						mWebView.loadUrl("javascript:"+name+"('"+value+"');");
					}
				}
			}
		});
	}
	
	@JavascriptInterface
	public void openPhone(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String phoneNum = jsonObject.optString("phoneNum");

			// Several numbers separated by commas, such as "111,222", are split into two entries
			// for Util.selectCallPhone to offer a choice.
			if (Util.isNull(phoneNum)) {	// 无号码
				ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.phone_is_null));
			} else if (!phoneNum.contains(",")) {	// 一个号码
				Util.goCallPhone(mContext, phoneNum);
			} else {	// 多个号码
				String[] phones = phoneNum.split(",");
				Util.selectCallPhone(mContext, phones);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}

	}
	
	
	/**
	 * Alias that forwards to opneMsg, so both names work from the page.
	 */
	@JavascriptInterface
	public void openMsg(String json) {
		opneMsg(json);
	}
	
	@JavascriptInterface
	public void opneMsg(String json) {
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			String to = jsonObject.optString("to");
			String message = jsonObject.optString("message");
			// The regex matches each comma and the replacement writes a semicolon, so "111,222"
			// becomes smsto:111;222 and addresses both recipients.
			to=to.replaceAll("\\,", "\\;");
			Uri uri = Uri.parse("smsto:"+to);
			// ACTION_SENDTO with an smsto: URI opens a messaging app with the recipients filled
			// in, and sms_body prefills the text.
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);  
			it.putExtra("sms_body", message);  
			this.mContext.startActivity(it);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	
	@JavascriptInterface
	/**
	 * 发送邮件
	 * 	recemail 收件人地址
	 *  emailtitle 标题
	 *  emailcontent  内容
	 */
	public void openEmail(String json) {
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			final String recemail = jsonObject.optString("recemail");
			final String emailTitle = jsonObject.optString("emailtitle");
			final String emailContent = jsonObject.optString("emailcontent");
			final String attachmentName = jsonObject.optString("attachmentName");
			final String attachmentBase64 = jsonObject.optString("attachmentBase64");
			// An attachment is written only when both its name and its data are present. The write
			// runs in a background task, and the email is sent once the task completes. Any
			// failure, including a rejected name, leaves file null, and the email is still sent
			// without the attachment.
			if (!Util.isNull(attachmentName) && !Util.isNull(attachmentBase64)) {
				new AsyncTask<Void, Void, File>() {
					@Override
					protected File doInBackground(Void... params) {
						File file = null;
						try {
							file = new File(FilePathUtils.getInstance().getDefaultFilePath(), attachmentName);
							// The name is resolved against the default file folder, and any name
							// that resolves outside it is rejected. Example: "../x.pdf" resolves
							// to the folder's parent and throws here before anything is written.
							if (!isInsideFolder(new File(FilePathUtils.getInstance().getDefaultFilePath(), "."), file)) {
								throw new IOException("Invalid attachment name: " + attachmentName);
							}
							BitmapUtil.addRecodeToSDCardCache(attachmentBase64, file);
						} catch (Exception e) {
							e.printStackTrace();
							file = null;
						}
						return file;
					}

					@Override
					protected void onPostExecute(File file) {
						sendEmail(recemail, emailTitle, emailContent, file);
					}
				}.execute();
			} else {
				sendEmail(recemail, emailTitle, emailContent, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}

	}

	/**
	 * Compares canonical paths, which resolve "." and ".." segments. The trailing separator stops
	 * a sibling that shares a prefix from passing. Example: folder /data/files against file
	 * /data/files2/a compares "/data/files2/a" with "/data/files/" and returns false.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	private void sendEmail (String recemail, String emailTitle, String emailContent, File file) {
		Intent email = new Intent(android.content.Intent.ACTION_SEND);//"android.intent.action.SEND"
		// The generic octet-stream type together with the chooser below lets any app that takes
		// ACTION_SEND be offered. The recipient goes in as a one-element array.
		email.setType("application/octet-stream");
		String[] emailReciver = new String[]{recemail};
		email.putExtra(android.content.Intent.EXTRA_EMAIL, emailReciver);
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailTitle);
		email.putExtra(android.content.Intent.EXTRA_TEXT, emailContent);
		if (file != null) {
			email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}
		mContext.startActivity(Intent.createChooser(email, mContext.getString(R.string.select_mail_app)));
	}

	@JavascriptInterface
	/**
	 * 
	 * type		统计类型
	 * shortCode	应用标识
	 * news		当前未读个数
	 * 
	 */
	public void countNews(String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			String type = jsonObject.optString("type");
			String shortCode = jsonObject.optString("shortCode");
			String news = jsonObject.optString("news");
			
			// The unread count is stored as a string under the page's shortCode. The REFRESH_QIPAO
			// broadcast then tells listeners to read the new value from DataCache.
			DataCache.getInstance().put(shortCode,news);
			mContext.sendBroadcast(new Intent(PubConstant.REFRESH_QIPAO));
			
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
		
	}
	
	@JavascriptInterface
	public void bcardScan(String json) {
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			String bcardType = jsonObject.optString("bcardType");
			String sCallback = jsonObject.optString("sCallback");
			String fCallback = jsonObject.optString("fCallback");
			String uploadUrl = jsonObject.optString("uploadUrl");
			
			// Only "capture" selects type 1; any other or missing bcardType selects 2.
			int type = "capture".equals(bcardType) ? 1 : 2;
			AccessInstance.getInstance(mContext).goVCardDiscern(uploadUrl,mContext, type, new AccessInstance.AccessCallBack() {
				
				@Override
				public void success(String result) {
					callBackHtml(sCallback, result);
				}
				
				// The error message is dropped; the page always receives {"status":"cancel"} on
				// fCallback.
				@Override
				public void error(String msg) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("status", "cancel");
					} catch (JSONException e1) {
					}
					callBackHtml(fCallback, jsonObject.toString());
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	
	@JavascriptInterface
	public void goUpload(String json) {
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			final String url = jsonObject.optString("url");
			final String filePath = jsonObject.optString("filePath");

			// A missing file only shows a toast, and neither page callback is called.
			if(!new File(filePath).exists()){
				ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.txt_file_not_exit));
				return;
			}

			String datas = jsonObject.optString("datas");
			final String sCallback = jsonObject.optString("sCallback");
			final String fCallback = jsonObject.optString("fCallback");

			// The size is measured before any compression below. Together with the path, it forms
			// the key for looking up a previous upload.
			final String fileSize = String.valueOf(new File(filePath).length());
			
			String result = mIMFileDao.getUploadInfo(filePath,fileSize);

			// Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole
			// path is used. The png and jpg checks are case-sensitive.
			String extension = filePath.substring(filePath.lastIndexOf(".")+1);

			if("png".equals(extension)||"jpg".equals(extension)){

				// The size is compared in megabytes. Example: 800000 bytes / 1048576 is about
				// 0.76, over 0.5, so the image is scaled to fit 320 by 480 and written back over
				// the same file. 400000 bytes is about 0.38 and is left as is.
				if(Integer.parseInt(fileSize)/(1024*1024.0) > 0.5){
					try {
						Bitmap bitmap = BitmapUtil.compressBySize(filePath, 320, 480);
						BitmapUtil.addBitmapToSDCardCache(bitmap,new File(filePath));
					}catch (Exception e){
						e.printStackTrace();
					}
				}


			}

			// A stored upload result is sent straight to sCallback with no network call. Otherwise
			// the upload response goes to the page first, then it is recorded with its uuid for
			// next time.
			if (Util.isNull(result)) {

				OkHttpManager.upload(mContext, OkHttpManager.UPLOAD_TYPE.form)
						.setUrl(url).addFormFile("file", new File(filePath))
						.execute(new NetCallbckListenner() {
							@Override
							public void onResponse(JSONObject jsonObject) {
								String result = jsonObject.toString();
								callBackHtml(sCallback, result);
								try {
										mIMFileDao.addUploadInfo(result, jsonObject.optString("uuid"), filePath, fileSize);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onError(String errorMessage) {
								callBackHtml(fCallback, errorMessage);
							}
						});
			} else {
				callBackHtml(sCallback, result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	
	/**
	 * 下载
	 *  type	下载类型
	 *  endBack	下载后的处理：0:不处理，1:回传缩略图，2:直接打开，3:打开并回传缩略图
	 *  file	要下载的附件信息 
	 */
	@JavascriptInterface
	public void goDownload(String json) {
		try {
			Log.e("crm","========goDownload========="+json.toString());
			JSONObject jsonObject = new JSONObject(json);
			final String type = jsonObject.optString("type");
			final String endBack = jsonObject.optString("endBack");
			final String sCallback = jsonObject.optString("sCallback");
			final String fCallback = jsonObject.optString("fCallback");

			// A missing file object makes the next line throw, which lands in the general
			// Exception handler that only logs.
			final JSONObject file = jsonObject.optJSONObject("file");
			String url = file.optString("url");
			String sha = file.optString("sha");
			String name = file.optString("name");

			if(successJson == null){
			  successJson = new JSONObject();
				try {
					successJson.put("status", true);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			}
			// URLs without "&sha=" are cached by URL and fetched with OkHttpManager under the
			// given name. Other URLs are cached by the file's sha field and fetched through
			// IMFileManager into the default folder. On every success, fileDispose may first send
			// a thumbnail to sCallback (endBack 1 or 3), and then sCallback receives
			// {"status":true}.
			if(url != null && url.indexOf("&sha=") == -1){
				String filePath = mIMFileDao.getDownloadInfo(url);
				if (!Util.isNull(filePath) && new File(filePath).exists()) {
					fileDispose(type, sCallback, endBack, filePath);
					callBackHtml(sCallback,successJson.toString());
				}else{
					OkHttpManager.download(mContext).setUrl(url)
							.setFileName(name)
							.execute(new FileCallbackListenner() {
								@Override
								public void onBefore() {
								}

								@Override
								public void inProgress(long curLen, long totalLen) {
								}

								@Override
								public void onResponse(File saveFile) {
									Log.e("crm","========goDownload===="+"onResponse====="+saveFile.getAbsolutePath());
									fileDispose(type, sCallback, endBack, saveFile.getAbsolutePath());
									// 保存信息
									String json = file.toString().replaceAll("\\\\/", "/");
									mIMFileDao.addDownloadInfo(json, url, saveFile.getAbsolutePath(),String.valueOf(saveFile.length()));
									callBackHtml(sCallback,successJson.toString());
								}

								@Override
								public void onError(Exception e) {
									// On failure the page receives the URL that failed, not an
									// error object.
									callBackHtml(fCallback, url);
								}
							});
				}
			}else{
				String filePath = mIMFileDao.getDownloadInfo(sha);
				if (!Util.isNull(filePath) && new File(filePath).exists()) {
					fileDispose(type, sCallback, endBack, filePath);
					callBackHtml(sCallback,successJson.toString());
				} else {
					// The item is registered with IMFileManager first, because download needs the
					// id it returns.
					int id = IMFileManager.getInstance(mContext).addDownloadItem(file.toString(), FilePathUtils.getInstance().getDefaultFilePath());
					IMFileManager.getInstance(mContext).download(id, url, new IMFileManager.FileTransCallback() {
						@Override
						public void onSucess(String info) {
							Log.e("crm","========goDownload===="+"onSucess====="+info);
							fileDispose(type, sCallback, endBack, info);
							// 保存信息
							String json = file.toString().replaceAll("\\\\/", "/");
							mIMFileDao.addDownloadInfo(json, sha, info,String.valueOf(new File(info).length()));
							callBackHtml(sCallback,successJson.toString());
						}

						@Override
						public void onProgress(int pos) {

						}

						@Override
						public void onFaild(String err) {
							callBackHtml(fCallback, err);
						}
					});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		} catch (Exception e) {
			Log.e("tag",e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Acts on endBack: "1" sends {"imgData":...} built from a 150 by 150 thumbnail to sCallback,
	 * "2" opens the file, and "3" opens it and then sends the thumbnail. "0" and any other value
	 * do nothing.
	 */
	private void fileDispose(String type, String sCallback, String endBack, String path) {

		if (!"0".equals(endBack)) {
			if ("1".equals(endBack)) {
				try {
					JSONObject jsonObject = new JSONObject();
					String value = BitmapUtil.bitmapToString(path, mWidth, mHeight, mQuality);
					jsonObject.put("imgData",value);
					callBackHtml(sCallback,jsonObject.toString());
				} catch (JSONException e) {
				}
			} else if ("2".equals(endBack)) {
				AccessInstance.getInstance(mContext).openFile(path);
			} else if ("3".equals(endBack)) {
				AccessInstance.getInstance(mContext).openFile(path);
				try {
					JSONObject jsonObject = new JSONObject();
					String value = BitmapUtil.bitmapToString(path, mWidth, mHeight, mQuality);
					jsonObject.put("imgData",value);
					callBackHtml(sCallback,jsonObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@JavascriptInterface
	public void showMyLocation(String singinInfor) {
		// Both branches start location with the same sign-in label, so the argument's value does
		// not change the result.
		if (singinInfor!=null) {
			GaodeMapInstance.getInstance().startLocation(mContext, mContext.getResources().getString(R.string.sign_in_location));
		}else {
			GaodeMapInstance.getInstance().startLocation(mContext, mContext.getResources().getString(R.string.sign_in_location));
		}
	}
	
	/**
	 * Not reachable from the page. It starts location with the open-map label instead.
	 */
	public void showMyLocationhcy() {
		GaodeMapInstance.getInstance().startLocation(mContext, mContext.getResources().getString(R.string.open_map));
	}
	
	/**
	 * Alias that forwards to getQDLocationInfo.
	 */
	@JavascriptInterface
	public void getCurrentCoordinate(String json) {
		getQDLocationInfo(json);
	}
	
	@JavascriptInterface
	public void getQDLocationInfo(String json) {
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			String sCallback = jsonObject.optString("sCallback");
			String fCallback = jsonObject.optString("fCallback");
			
			// Without a network the page gets {"status":"error"} with a message on fCallback, and
			// no location request is made.
			if ( !Util.isNetConnect(mContext) ){
				JSONObject jsonObject_error = new JSONObject();
				try {
					jsonObject_error.put("status", "error");
					jsonObject_error.put("msg", mContext.getResources().getString(R.string.network_interrupt));
				} catch (JSONException e1) {
				}
				callBackHtml(fCallback, jsonObject_error.toString());
				return;
			}
			
			// 获取位置
			GaodeMapInstance.getInstance().getLocationInfo(mContext, new GaodeMapInstance.LocationCallBack() {
				
				@Override
				public void result(boolean success, BLocation location) {
					try {
						JSONObject jsonObject = new JSONObject();
						if(success) {
							// Success sends the coordinates and address parts to sCallback. Note
							// that adcode carries location.streetNumber and cityCode carries
							// location.citycode. Failure sends {"status":"error"} to fCallback.
							jsonObject.put("status", "true");
							jsonObject.put("latitude", location.lantitude);									//纬度
							jsonObject.put("longitude", location.longitude);									//经度
							jsonObject.put("province", location.province);									//省
							jsonObject.put("city", location.city);										//地市
							jsonObject.put("district", location.district);									//区县
							jsonObject.put("address", location.addStrAll);									//详细地址
							jsonObject.put("adcode", location.streetNumber);
							jsonObject.put("cityCode", location.citycode);
							callBackHtml(sCallback, jsonObject.toString());
						} else {
							jsonObject.put("status", "error");
							callBackHtml(fCallback, jsonObject.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			});
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	
	/**
	 * Not exposed to the page. It asks IMFileManager to cancel its transfers, which include the
	 * sha downloads started by goDownload and browseImages.
	 */
	public void close() {
		IMFileManager.getInstance(mContext).cancelAll();
	}
	
	
	@JavascriptInterface
	public void toUrl(String json) {
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			String type = jsonObject.optString("type");
			String url = jsonObject.optString("url");
			Log.e("Tag toURL地址是",url);
			Intent intent = new Intent(mContext, WebViewActivity.class);
			if ("local".equalsIgnoreCase(type)) {
				url = "file://" + url;
			}else {
				intent.putExtra("isService", false);
			}
			intent.putExtra("htmlPath", url);
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when mContext is not an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	
	@JavascriptInterface
	 // isTrue:是否需要返回数据
	public void goView(String json) {
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			String function = jsonObject.optString("function");
			String sCallback = jsonObject.optString("sCallback");
			String param = jsonObject.optString("param");
			boolean isTrue = jsonObject.optBoolean("isTrue", false);
			// The route is appended as a hash, so function "customer/list" opens
			// crm/index.html#/customer/list inside the unzipped package. The existence check
			// always targets index.html, even when urlPort replaces the path below.
			String path = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html";
			File file = new File(path);
			if (!file.exists()) {
				ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
				return;
			}
			path += ("#/"+function);
			Intent intent = new Intent(mContext, WebViewActivity.class);
			if (jsonObject.has("urlPort")){
				String url = "file://" + FilePathUtils.getInstance().getUnzipPackageFile()+jsonObject.optString("urlPort");
				Log.e("lx","-----goView-----urlPort--------"+url);
				intent.putExtra("htmlPath", url);
			}else {
				intent.putExtra("htmlPath", "file://" + path);
			}

			//判断是否需要回调函数
			if(jsonObject.has("sCallback")){
				//拿到值
				if (!TextUtils.isEmpty(sCallback)) {
					intent.putExtra("sCallback", sCallback+"("+param+")");
				}else {
					intent.putExtra("sCallback", "setLoginInfos");
				}
			}
			// With isTrue the page is opened with request code 1001, so the opener receives its
			// result.
			if (isTrue) {
				
				((Activity) mContext).startActivityForResult(intent, 1001);
			}else {
				((Activity) mContext).startActivity(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	@JavascriptInterface
	public void goView_experience(String json) {

		try {
			JSONObject jsonObject = new JSONObject(json);
			final String url = jsonObject.optString("url");
			final String sCallback = jsonObject.optString("sCallback");
			final String param = jsonObject.optString("param");
			// url is resolved under the default unzip folder. Unlike goView, the sCallback extra
			// is always set, using setLoginInfos when sCallback is empty.
			String path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + url;
			File file = new File(path);
			if (!file.exists()) {
				ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
				return;
			}

			Intent intent = new Intent(mContext, WebViewActivity.class);
			intent.putExtra("htmlPath", "file://" + path);
			if(!TextUtils.isEmpty(sCallback)){
				intent.putExtra("sCallback", sCallback+"("+param+")");
			}else{
				intent.putExtra("sCallback", "setLoginInfos");
			}

			((Activity) mContext).startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}

	}

	@JavascriptInterface
	public void otaApp(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String url = jsonObject.optString("url");
			String appname = jsonObject.optString("appname");
			String version = jsonObject.optString("version");
			// The notification title joins the name and version with an underscore, so appname
			// "demo" and version "3" give "demo_3". Setting install to true asks the downloader to
			// install the file once it finishes.
			String fileName = appname + "_" + version;

			OkHttpManager.download(mContext).setUrl(url).setNoticeTitle(fileName).setShowNotice(true).setInstall(true).execute(null);

		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	@JavascriptInterface
	public void showAlert(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			final String  title = jsonObject.optString("title");
			final String  content = jsonObject.optString("content");
			String  cancelLab = jsonObject.optString("cancelLab");
			String  confirmLab = jsonObject.optString("confirmLab");
			final String confirm = jsonObject.optString("confirm");
			final String cancel = jsonObject.optString("cancel");
			Util.showDialog(mContext, title, content, confirmLab, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each button calls its page function with an empty value, so callBackHtml
					// runs confirm() or cancel() with no argument.
					callBackHtml(confirm, "");
				}
			}, cancelLab, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callBackHtml(cancel, "");
				}
			}, 0);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * Returns a JSON array of name and phone pairs whose values, with spaces removed, contain both
	 * search strings. Because contains("") is true, an absent filter matches every row. Example:
	 * phone filter "138" keeps "138 0000", which is returned as "1380000". Any exception,
	 * including a missing contacts permission, is only logged, and no callback is made.
	 */
	@JavascriptInterface
	public void getContacts(String jsonparm) {
			try {
				String searchName="";
				String searchPhone="";
				String s = "";
				JSONObject jsonObject = new JSONObject(jsonparm);
				if(jsonObject.has("name")){
					searchName= jsonObject.getString("name");
				}
				if(jsonObject.has("phone")){
					searchPhone= jsonObject.getString("phone");
				}
				if(jsonObject.has("sCallback")){
					s= jsonObject.getString("sCallback");
				}
				ContentResolver cr = mContext.getContentResolver();//获取通讯录
				String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.DATA1};//定义想要包含于Cursor的数据字段
				Cursor cursor=null;
				//必须拿到读联系人的权限
				cursor=cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
				JSONArray jsonArray = new JSONArray();
				while(cursor.moveToNext()){
					//获取联系人的姓名、号码信息
		            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).replace(" ", "");;
		            String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)).replace(" ", "");;
		            if(name.contains(searchName)&&phone.contains(searchPhone)){
		            	JSONObject obj= new JSONObject();
		            	obj.put("name", name);
		        		obj.put("phone", phone);
		        		jsonArray.put(obj);
		            }
					
				}
				cursor.close();
				final String sCallback = s;
				// Posts directly instead of going through callBackHtml, so even an empty result
				// reaches the page as '[]' rather than as a call with no argument.
				mHandler.post(new Runnable() {
					public void run() {
						if (mWebView != null) {
							// 转义反斜杠和单引号，页面收到的联系人数据与原值相同
							mWebView.loadUrl("javascript:"+sCallback+"('"+jsonArray.toString().replace("\\", "\\\\").replace("'", "\\'")+"');");
						}
					}
				});
				
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	
	@JavascriptInterface
	public void insertContact(String jsonparm) {
		try {
			 String searchId="";
			 String searchName="";
			 String searchMobile="";
			 String searchPhone="";
			 String searchDuty="";
			 String searchCustomer ="";
			 String s="";
			 
				JSONObject jsonObject = new JSONObject(jsonparm);
				if(jsonObject.has("id")){
					searchId= jsonObject.getString("id");
				}
				if(jsonObject.has("name")){
					searchName= jsonObject.getString("name");
				}
				if(jsonObject.has("mobile")){
					searchMobile= jsonObject.getString("mobile");
				}
				if(jsonObject.has("phone")){
					searchPhone= jsonObject.getString("phone");
				}
				if(jsonObject.has("duty")){
					searchDuty= jsonObject.getString("duty");
				}
				if(jsonObject.has("customer")){
					searchCustomer= jsonObject.getString("customer");
				}
				if(jsonObject.has("sCallback")){
					s= jsonObject.getString("sCallback");
				}
				
				// Only the name and one number are written by AddContacts. id, duty and customer
				// are passed in but not stored. The success text is sent only if the insert does
				// not throw.
				AddContacts(searchId,searchName,searchMobile,searchPhone,searchDuty,searchCustomer);
				final String sCallback = s;
				mHandler.post(new Runnable() {
					public void run() {
						if (mWebView != null) {
							mWebView.loadUrl("javascript:"+sCallback+"('"+mContext.getResources().getString(R.string.contact_add_success)+"');");
						}
					}
				});
				
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Inserts an empty raw contact to get a new id, then adds a name row and a phone row tied to
	 * that id. The mobile number is used when present, and the phone number otherwise.
	 */
	public void AddContacts(String searchId,String searchName,String searchMobile,String searchPhone,String searchDuty,String searchCustomer) {
		//raw_contacts:是RawContacts的Uri
			        Uri uri =Uri.parse("content://com.android.contacts/raw_contacts");
		 
			        //获得内容处理者
			        ContentResolver resolver = mContext.getContentResolver();
		 
			         //插入空数据，目的先在raw_contacts里生成id
			         ContentValues values = new ContentValues();
			         long contact_id = ContentUris.parseId(resolver.insert(uri, values));
		 
			        uri = Uri.parse("content://com.android.contacts/data");

		        // 通讯录中姓名
		        values.put("raw_contact_id", contact_id);
		        values.put("mimetype", "vnd.android.cursor.item/name");
		        values.put("data1", searchName);
			    resolver.insert(uri, values);
			    // Clearing is needed because values is reused. Without it, the name's mimetype and
			    // data1 would carry into the phone row.
			    values.clear();
			    // 通讯录中电话
			    // 手机
			        values.put("raw_contact_id", contact_id);
			        values.put("mimetype", "vnd.android.cursor.item/phone_v2");
			        if(!TextUtils.isEmpty(searchMobile)){
			   			 values.put("data1", searchMobile);
			            }else{
			            	 values.put("data1", searchPhone);
			            }
			        resolver.insert(uri, values);
			        
		}
	
	/**
	 * Sets the number on every phone row of raw contact id 1 to up_phone.
	 */
	public void Update(String up_phone) throws Exception {
		int id=1;
		String phone = up_phone;
		Uri uri = Uri.parse("content://com.android.contacts/data");
		 
        //获得内容处理者
        ContentResolver resolver = mContext.getContentResolver();
 
        ContentValues values = new ContentValues();
        values.put("data1",phone);
 
       
        // raw_contact_id为id号，表示修改该id的相关属性
        //mimetype=vnd.android.cursor.item/phone_v2    --表示是电话号码
       resolver.update(uri,values,"mimetype=? and raw_contact_id=?",
                new String[]{"vnd.android.cursor.item/phone_v2",id+""});

	}
	
	@JavascriptInterface
	public void correctLocation(String jsonparm) {

//		longitude 		经度 
//		latitude 		纬度
//		address			地址
//		title			标题
//		showMap			是否显示地图，默认为true
//		sCallback		成功回调
		try {
			String long_string = "";//longitude 		经度
			String lat_string = "";//latitude 		纬度
			String address = "";//address			地址
			String title ="";//title			标题
			Boolean showMap = true;//showMap			是否显示地图，默认为true
			String sign ="";
				
			String sCallback = "";//sCallback		校正成功回调
			
				JSONObject jsonObject = new JSONObject(jsonparm);
				if(jsonObject.has("longitude")){
					long_string= jsonObject.getString("longitude");
				}
				if(jsonObject.has("latitude")){
					lat_string= jsonObject.getString("latitude");
				}
				if(jsonObject.has("address")){
					address= jsonObject.getString("address");
				}
				if(jsonObject.has("title")){
					title= jsonObject.getString("title");
				}
				if(jsonObject.has("showMap")){
					showMap= jsonObject.getBoolean("showMap");
				}
				sign = jsonObject.optString("sign", "");
				if(jsonObject.has("sCallback")){
					sCallback= jsonObject.getString("sCallback");
				}
				// sign "1" always fetches the current position and opens the correction screen for
				// result 1002 with isScoll false. Otherwise showMap, which defaults to true, opens
				// Open_Map_Activity with the given point. showMap false fetches the current
				// position and opens the correction screen with isScoll true. In both correction
				// cases, sCallback travels as an extra.
				if (!sign.equals("1")) {
					if (showMap) {
						//跳转地图页面
						Intent intent = new Intent();
						intent.putExtra("latitude", lat_string);
						intent.putExtra("longitude", long_string);
						intent.putExtra("showMap", showMap);
						intent.putExtra("address", address);
						intent.putExtra("title", title);
						intent.setClass(mContext, Open_Map_Activity.class);
						mContext.startActivity(intent);
					}else {
						final String s = sCallback;
						//跳转校正页面
						GaodeMapInstance.getInstance().getLocationInfo(mContext, new GaodeMapInstance.LocationCallBack() {

							@Override
							public void result(boolean success, BLocation location) {
								//跳转地图页面
								try {
									if (success) {
										Intent intent = new Intent();
										intent.putExtra("latitude", location.lantitude);
										intent.putExtra("longitude", location.longitude);
										intent.putExtra("isScoll", true);
										intent.putExtra("sCallback", s);
										intent.setClass(mContext, Map_change_error_next_Activity.class);
										((Activity) mContext).startActivityForResult(intent, 1002);
									}else {
										Toast.makeText(mContext, "定位失败", Toast.LENGTH_SHORT).show();
									}
								}catch (Exception e){
									e.printStackTrace();
								}
							}
						});

					}
				}else{
					final String s = sCallback;
					//跳转校正页面
					GaodeMapInstance.getInstance().getLocationInfo(mContext, new GaodeMapInstance.LocationCallBack() {

						@Override
						public void result(boolean success, BLocation location) {
							//跳转地图页面
							try {
								if (success) {
									Intent intent = new Intent();
									intent.putExtra("latitude", location.lantitude);
									intent.putExtra("longitude", location.longitude);
									intent.putExtra("isScoll", false);
									intent.putExtra("sCallback", s);
									intent.setClass(mContext, Map_change_error_next_Activity.class);
									((Activity) mContext).startActivityForResult(intent, 1002);
								}else {
									Toast.makeText(mContext, "定位失败", Toast.LENGTH_SHORT).show();
								}
							}catch (Exception e){
								e.printStackTrace();
							}
						}
					});

				}

				
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 curIndex:打开图片浏览器时，默认要显示的是第几张图片。第一张为0。
	 imgs：图片的基本信息。 name: 文件名。size:文件大小。url:打开该文件的 url
	 * @param json
	 */
	@SuppressLint("UseSparseArrays")
	@JavascriptInterface
	public void browseImages(String json){
	    // paths keeps one entry per image, in input order. URLs containing "&sha=" get an empty
	    // placeholder and a pending entry keyed by the index as a string. Each pending entry is
	    // filled from a recorded local copy or a download, or set to "" if the download fails, and
	    // is then removed. The viewer opens once, when the last pending entry is removed, or at
	    // once if none were pending.
	    final List<String> paths = new ArrayList<String>();
      final Map<String,Image> shaPaths = new HashMap<String, Image>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			int curIndex = jsonObject.optInt("curIndex");
			JSONArray imageArray = jsonObject.optJSONArray("imgs");
			if (imageArray != null) {
				int len = imageArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject object = imageArray.optJSONObject(i);
					String name = object.optString("name");
					String size = object.optString("size");
					String url = object.optString("url");
          // Here "&sha=" must appear after the first character, while goDownload treats any
          // occurrence as a sha URL.
          if ( url != null && url.indexOf("&sha=") > 0 ) {
            shaPaths.put("" + i, new Image(name, size, url));
            // holds the place that the download fills in
            paths.add("");
          } else {
            paths.add(url);
          }
				}
			}
        if (shaPaths.size() > 0) {
          try {
            // 遍历副本，循环中会从shaPaths移除
            for (final String cur : new ArrayList<String>(shaPaths.keySet())) {
              Image image = shaPaths.get(cur);
              String url = image.url;
              // The sha is everything after "&sha=", so ".../get?id=7&sha=ab12" yields "ab12".
              String sha = url.substring(url.indexOf("&sha=") + 5, url.length());
              String filePath = mIMFileDao.getDownloadInfo(sha);
              if (!Util.isNull(filePath) && new File(filePath).exists()) {
                paths.set(Integer.parseInt(cur), filePath);
                shaPaths.remove(cur);
                if (shaPaths.size() == 0) {
                  AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
                }
              } else {
                // The descriptor handed to IMFileManager uses the same field names as goDownload's
                // file object, plus status "1".
                JSONObject file = new JSONObject();
                file.put("status", "1");
                file.put("name", image.name);
                file.put("size", image.size);
                file.put("sha", sha);
                int id = IMFileManager.getInstance(mContext).addDownloadItem(file.toString(), FilePathUtils.getInstance().getDefaultFilePath());
                IMFileManager.getInstance(mContext).download(id, url, new IMFileManager.FileTransCallback() {
                  @Override
                  public void onSucess(String info) {
                    paths.set(Integer.parseInt(cur), info);
                    shaPaths.remove(cur);
                    if (shaPaths.size() == 0) {
                      AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
                    }
                  }

                  @Override
                  public void onProgress(int pos) {

                  }

                  @Override
                  public void onFaild(String err) {

                    paths.set(Integer.parseInt(cur), "");
                    shaPaths.remove(cur);
                    if (shaPaths.size() == 0) {
                      AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
                    }
                  }
                });
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
        }
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

  /**
   * Holds a pending sha image's name, size and URL until its local path is known.
   */
  class Image {
    String name;
    String size;
    String url;

    public Image(String name, String size, String url) {
      this.name = name;
      this.size = size;
      this.url = url;
    }
  }

	@JavascriptInterface
	public void checkBook(String jsonparm) {
		try {
			JSONObject jsonObject = new JSONObject(jsonparm);
			String userId = "";
			if(jsonObject.has("userId")){
				userId= jsonObject.getString("userId");
			}
			// A missing userId is sent as an empty id; the staff record's "data" field goes to
			// sCallback.
			loadData(userId, jsonObject.optString("sCallback"));

		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadData(String crm_id, final String sCallback) {
		String url = "https://crm.example/crm-web/v1/staffs/get-staff/" + crm_id;
		// A GET request to the staff service by id. The "data" field is sent as a string, so a
		// missing field makes callBackHtml call sCallback() with no argument. Errors only show a
		// toast and never reach the page.
		OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.get).setUrl(url)
				.execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						callBackHtml(sCallback, jsonObject.optString("data"));
					}

					@Override
					public void onError(String errorMessage) {
						Log.e("ddd",errorMessage);
						ToastUtil.showToast(mContext, errorMessage);
					}
				});
	}

  @JavascriptInterface
  public void setAccountData(String jsonparm) {
    try {
      JSONObject jsonObject = new JSONObject(jsonparm);
      String id = "";
      if(jsonObject.has("id")){
        id= jsonObject.getString("id");
      }
      String name = "";
      if(jsonObject.has("name")){
        name= jsonObject.getString("name");
      }
      String address = "";
      if(jsonObject.has("address")){
        address= jsonObject.getString("address");
      }
      String longitude = "";
      if(jsonObject.has("longitude")){
        longitude= jsonObject.getString("longitude");
      }
      String latitude = "";
      if(jsonObject.has("latitude")){
        latitude= jsonObject.getString("latitude");
      }
      String sCallback = "";
      if(jsonObject.has("sCallback")){
        sCallback= jsonObject.getString("sCallback");
      }


      String ownerStaffMobile = "";
      if(jsonObject.has("ownerStaffMobile")){
        ownerStaffMobile= jsonObject.getString("ownerStaffMobile");
      }
      String ownerStaffName = "";
      if(jsonObject.has("ownerStaffName")){
        ownerStaffName= jsonObject.getString("ownerStaffName");
      }
      String canView = "";
      if(jsonObject.has("canView")){
        canView= jsonObject.getString("canView");
      }

      // Missing fields are sent as empty strings. The result is set without finishing the
      // activity, and the callback then runs with no argument.
      Intent intent = new Intent();
      intent.putExtra("id", id);
      intent.putExtra("name", name);
      intent.putExtra("address", address);
      intent.putExtra("longitude", longitude);
      intent.putExtra("latitude", latitude);
      intent.putExtra("ownerStaffMobile", ownerStaffMobile);
      intent.putExtra("ownerStaffName", ownerStaffName);
      intent.putExtra("canView", canView);

      ((Activity) mContext).setResult(RESULT_CODE_SEARCH, intent);
      callBackHtml(sCallback,"");
    }catch (JSONException e) {
      e.printStackTrace();
    }
  }

  //显示键盘
  @JavascriptInterface
  public void showKeyboard(String jsonparm) {
    // Only records the callback name for other code to read through getShowKeyboard_callback; this
    // method does not open the keyboard itself.
    try {
      JSONObject jsonObject = new JSONObject(jsonparm);
      String s = "";
      if(jsonObject.has("sCallback")){
          s= jsonObject.getString("sCallback");
      }
      setShowKeyboard_callback(s);
    }catch (JSONException e) {
      e.printStackTrace();
    }
  }
  public String getShowKeyboard_callback() {
    return ShowKeyboard_callback;
  }

  public void setShowKeyboard_callback(String showKeyboard_callback) {
    ShowKeyboard_callback = showKeyboard_callback;
  }

  /**
   * Empty until a page calls showKeyboard with an sCallback.
   */
  private String ShowKeyboard_callback = "";

  //添加日程提醒
  @JavascriptInterface
  public void remind(String jsonparm) {
    // Schedules a local reminder through RemindUtil, and only when isAlert is "1". An empty
    // subject falls back to the default reminder title. Times are parsed and formatted in the
    // device's default time zone.
    try {
      JSONObject jsonObject = new JSONObject(jsonparm);
      String id =jsonObject.optString("id","");
      String startTime =jsonObject.optString("startTime" ,"");
      String subject =jsonObject.optString("subject" ,"");
      String isAlert =jsonObject.optString("isAlert" ,"");
      String alertMinutes =jsonObject.optString("alertMinutes","");
      String scheduleType =jsonObject.optString("scheduleType","");

      if(TextUtils.isEmpty(subject)){
        subject = "日程提醒";
      }
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      SimpleDateFormat sdf_shengri = new SimpleDateFormat("yyyy-MM-dd");
      //scheduleType为1时是生日日程
      if(scheduleType.equals("1")){//生日
          //生日类型：固定文案[主题＋生日]  生日的startTime为yyyy-MM-dd

          //1.日程主题加"生日"
          subject = subject + "生日";

          //2.startTime需要加上八个小时
          try {
            Date d1 =sdf_shengri.parse(startTime); //毫秒值
            // Birthday dates come without a time, so they parse to midnight. Adding 8 hours
            // (28,800,000 ms) moves the start to 08:00 of that day in the minute format.
            long alertMinutes_million = d1.getTime() + 1000 * 60 * 60 * 8 ;
            Date d = new Date(alertMinutes_million);
            startTime = sdf.format(d);

          } catch (ParseException e) {
            e.printStackTrace();
          }

      }

      if (isAlert.equals("1")) {
        //时间格式为"yyyy-MM-dd HH:mm"
        //需要用开始时间-提醒时间      毫秒值分钟
        String time = "";
        try {
          Date d1 = sdf.parse(startTime); //毫秒值
          long millionSeconds = d1.getTime();//毫秒值
          // The alarm time is the start minus alertMinutes minutes. Example: a start at 09:00 with
          // alertMinutes "30" gives an alarm at 08:30. A start that fails to parse leaves time
          // empty, and the event is still added.
          long alertMinutes_million = millionSeconds - Long.parseLong(alertMinutes) * 1000 * 60;
          Date d = new Date(alertMinutes_million);
          time = sdf.format(d);
        } catch (ParseException e) {
          e.printStackTrace();
        }
        //开始提醒
        RemindEvent event = new RemindEvent();
        event.setId(id);
        event.setAlarmTime(time);
        event.setDescription(subject);
        RemindUtil.addRemindEvent(mContext,event);
      }
    }catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * 设置界面
   */
  @JavascriptInterface
  public void toSet(){
    mContext.startActivity(new Intent(mContext, SettingActivity.class));
  }
  /**
   * 退出
   */
  @JavascriptInterface
  public void exitApp(){
    // The flag is written before the logout dialog is shown.
    PreferenceUtils.getInstance().putBoolen("isOutLogin", false);
    Util.showLogOutDialog(mContext);
  }

	/**
	 * Carries one request's callback names, so concurrent proxy requests each answer their own
	 * page functions.
	 */
	private class ReqInterfaceProxy implements NetCallbckListenner {
		
		private String sCallback;
		private String fCallback;
		public ReqInterfaceProxy(String sCallback,String fCallback) {
			this.sCallback = sCallback;
			this.fCallback = fCallback;
		}

		@Override
		public void onResponse(JSONObject jsonObject) {
			// Removes every backslash-n pair from the JSON text. That pair is how a newline
			// appears inside a JSON string, so "a\nb" reaches the page as "ab".
			callBackHtml(sCallback, jsonObject.toString().replace("\\n", ""));
		}

		@Override
		public void onError(String error) {
			// Failures are sent in the same {"status":"error","msg":...} shape that
			// reqInterfaceProxy uses for its early checks.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("status", "error");
				jsonObject.put("msg", error);
			} catch (JSONException e) {
				
			}
			callBackHtml(fCallback, jsonObject.toString());
		}
	
	}
}
