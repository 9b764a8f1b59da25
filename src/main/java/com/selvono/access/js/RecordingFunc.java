/*
 * Connects page script to audio recording and playback. goRecord starts a recording through
 * AccessInstance and describes the resulting file in JSON. Without an upload URL it returns that
 * description to sCallback. With an upload URL it first tells the page that an upload is under
 * way, then posts the file and returns the description with the server's reply added. openRecord
 * hands a stored path to AccessInstance.openFile, and every reply reaches the page through
 * callBackHtml on mHandler.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.access.AccessInstance;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.crm.formal.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音_相关方法
 */
public class RecordingFunc {
	
	private Context mContext;

	private Handler mHandler = null;
	private WebView mWebView = null;

	public RecordingFunc(Context context,WebView webView, Handler handler) {
		this.mContext= context;
		this.mWebView = webView;
		this.mHandler = handler;
	}

	@JavascriptInterface
	public void goRecord(String _params) {
		try {
			JSONObject jsonObject = new JSONObject(_params);
			// Only the two callback names have defaults, so a request that omits them still gets
			// replies.
			final String sCallback = jsonObject.optString("sCallback","KND.NativeCb.videoFinish");
			final String fCallback = jsonObject.optString("fCallback","KND.NativeCb.failed");
			// An absent uploadUrl becomes an empty string, which selects the branch below that
			// does not upload.
			final String uploadUrl = jsonObject.optString("uploadUrl");
			
			AccessInstance.getInstance(mContext).goRecord(mContext,new AccessInstance.AccessCallBack() {
                  
				@Override
				public void success(String param) {
					Log.e("yanzheng", "调用录音     "+param);
					// param is "<path>@<time>"
					String[] recordArray = param.split("@");
 					// Example: "/x/a.amr@125" gives recordPath "/x/a.amr" and, below, recordTime
 					// 125/60 = 2, because integer division drops the remainder.
 					final String recordPath = recordArray[0];
					File file = new File(recordPath);
					final JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("recordPath", recordPath);
						// File.length() returns 0 when nothing exists at the path, so in that case
						// recordSize is 0.
						jsonObject.put("recordSize", file.length());
						jsonObject.put("recordName", file.getName());
						jsonObject.put("recordTime", Integer.parseInt(recordArray[1])/60);
					} catch (JSONException e) {
					}
					
					// When an upload is requested, sCallback is called first with
					// {"isUpload":true}, then from upload() with the full description once the
					// server answers; if the upload fails, fCallback is called instead of that
					// second call.
					if(uploadUrl.equals("")){
						callBackHtml(sCallback, jsonObject.toString());
					}else{
						JSONObject jsonObject_upload = new JSONObject();
						try {
							jsonObject_upload.put("isUpload", true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						callBackHtml(sCallback, jsonObject_upload.toString());
						upload(uploadUrl, recordPath, jsonObject, sCallback, fCallback);
					}
				}

				@Override
				public void error(String param) {
					// A cancelled or failed recording is reported to sCallback, not fCallback, as
					// {"status":"cancel"}.
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("status", "cancel");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callBackHtml(sCallback, jsonObject.toString());
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}

	}

	@JavascriptInterface
	public void openRecord(String _params) {
		try {
			Log.e("yanzheng", "播放录音     "+_params);
			JSONObject jsonObject = new JSONObject(_params);
			String audioPath = jsonObject.optString("recordPath");
			// An absent recordPath passes an empty string to openFile.
			AccessInstance.getInstance(mContext).openFile(audioPath);
			
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	private void callBackHtml(final String callback, final String value) {
		// The javascript: call is posted to mHandler so the WebView is touched on that handler's
		// thread rather than the bridge thread that calls goRecord.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					// single quotes are escaped so the value stays inside the JS string literal
					mWebView.loadUrl("javascript:" + callback + "('"
							+ value.replaceAll("\\\\/", "/").replace("'", "\\'") + "')");
				}
			}
		});
	}

	private void upload(String url, String filePath,final JSONObject jsonObject,final String sCallback,final String fCallback){
		// The file is sent as a multipart form field named file. jsonObject is the same object
		// built in goRecord, so fId, code and fileUrl are added alongside recordPath, recordSize,
		// recordName and recordTime.
		OkHttpManager.upload(mContext, OkHttpManager.UPLOAD_TYPE.form)
     	   .setUrl(url)
     	   .addFormFile("file", new File(filePath))
     	   .execute(new NetCallbckListenner() {
             @Override
             public void onResponse(JSONObject info) {
				try {
					 // optString turns any field missing from the reply into an empty string
					 // instead of failing.
					 jsonObject.put("fId", info.optString("fId"));
					 jsonObject.put("code", info.optString("code"));
					 jsonObject.put("fileUrl", info.optString("fileUrl"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 callBackHtml(sCallback, jsonObject.toString());
				 Log.e("yanzheng", "录音上传成功     "+jsonObject.toString());
             }
             @Override
             public void onError(String errMessage) {
            	 JSONObject jsonObject = new JSONObject();
            	 try {
            		 // An upload failure reaches the page only as {"status":"1"}, and errMessage
            		 // goes only to the log.
            		 jsonObject.put("status","1");//1：上传失败
            	} catch (JSONException e) {
						e.printStackTrace();
					}
            	 callBackHtml(fCallback, jsonObject.toString());
            	 Log.e("yanzheng", "录音上传失败   "+errMessage);
             }

         });
	}
}
