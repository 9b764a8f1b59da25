/*
 * Lets page script record a video through AccessInstance and open a saved video. goPhotograph
 * reads a time limit and a return type, then starts recording. On success it builds a description
 * of the file on a new thread, adding pictureData from BitmapUtil when asked, and sends it to
 * sCallback; on error it sends an empty string to fCallback. openVideo passes a path to
 * AccessInstance.openFile, and all replies go through callBackHtml on mHandler.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.access.AccessInstance;
import com.selvono.access.util.BitmapUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.crm.formal.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频录制_相关方法
 */
public class VideoFunc {
	
	private Context mContext;

	private Handler mHandler = null;
	private WebView mWebView = null;

	public VideoFunc(Context context, Handler handler, WebView webView) {
		this.mWebView = webView;
		this.mHandler = handler;
		this.mContext = context;
	}

	@JavascriptInterface
	public void goPhotograph(String _params) {
		try {
			JSONObject jsonObject = new JSONObject(_params);
			final String backType = jsonObject.optString("backType");//数据返回类型,2：额外返回pictureData
			// maxTime stays 10 when the key is absent or is not a whole number, because
			// Long.parseLong throws on "" or "1.5" and the exception is ignored.
			long maxTime = 10;
			try {
				maxTime = Long.parseLong(jsonObject.optString("maxTime"));
			} catch (Exception e) {
			}
			
			final String sCallback = jsonObject.optString("sCallback","KND.NativeCb.videoFinish");
			final String fCallback = jsonObject.optString("fCallback","KND.NativeCb.failed");
			AccessInstance.getInstance(mContext).goVideo(maxTime,new AccessInstance.AccessCallBack() {
				
				@Override
				public void success(final String param) {
					// The description, including the optional base64 data, is built on its own
					// thread instead of the thread that delivered success; callBackHtml then posts
					// the reply to mHandler.
					new Thread(){
						@Override
						public void run() {
							File file = new File(param);
							JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("videoPath", param);
								jsonObject.put("videoName", file.getName());
								jsonObject.put("videoSize", file.length());
								// Only backType "2" adds pictureData; any other value, including
								// an absent key, returns just the path, name and size.
								if("2".equals(backType)){
									jsonObject.put("pictureData", BitmapUtil.getVideoBase64Str(param));
								}
							} catch (Exception e1) {
							}
							// If a put or getVideoBase64Str throws, the fields added before the
							// failure are still sent, for example without pictureData.
							callBackHtml(sCallback, jsonObject.toString());
						}
						
					}.start();
				}

				@Override
				public void error(String param) {
					// The error param is ignored, so fCallback always receives an empty string.
					callBackHtml(fCallback, "");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}

	}

	@JavascriptInterface
	public void openVideo(String _params) {
		try {
			JSONObject jsonObject = new JSONObject(_params);
			// An absent videoPath passes an empty string to openFile.
			String videoPath = jsonObject.optString("videoPath");
			AccessInstance.getInstance(mContext).openFile(videoPath);
			
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	private void callBackHtml(final String callback, final String value) {
		// Posting to mHandler keeps the WebView call off the bridge thread and off the worker
		// thread started in goPhotograph.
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
}
