/*
 * Lets page JavaScript start voice recognition through AccessInstance.goVoiceDiscern with the
 * request's integer type, and returns the outcome to the function named by sCallback. Success
 * replies {"result": recognised text}. Failure replies {"status":"error"} with a fixed message on
 * that same callback. Replies are posted to the handler, which runs loadUrl.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.access.AccessInstance;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云语音
 */
public class Cloundvolfunc {
	private Handler mHandler = null;
	private WebView mWebView = null;
	private Context mContext;

	public Cloundvolfunc(Context ctx, Handler handler, WebView webview) {
		this.mWebView = webview;
		this.mHandler = handler;
		this.mContext = ctx;
	}

	/**
	 * 云语音
	 */
	@JavascriptInterface
	public void cloundVol(String obj) {
		try {
			JSONObject jsonObject = new JSONObject(obj);
			final String sCallback = jsonObject.optString("sCallback");
			// optInt gives 0 when the key is missing or not numeric.
			int type = jsonObject.optInt("type");
			AccessInstance.getInstance(mContext).goVoiceDiscern(new AccessInstance.AccessCallBack() {
				
				@Override
				public void success(String voiceStr) {
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("result", voiceStr);
					} catch (JSONException e) {
					}
					callBackHtml(sCallback, jsonObj.toString());
				}
				
				@Override
				public void error(String errorStr) {
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("status", "error");
						jsonObj.put("msg", "无法识别");
					} catch (JSONException e) {
						 
					}
					callBackHtml(sCallback, jsonObj.toString());
				}
			},type);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * Undoes "\/" and escapes single quotes so that the reply stays one JavaScript string literal
	 * inside the quotes.
	 */
	private void callBackHtml(final String callback, final String result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					// 转义单引号，避免破坏 js 字符串
					mWebView.loadUrl("javascript:" + callback + "('" + result.replaceAll("\\\\/", "/").replace("'", "\\'") + "')");
				}
			}
		});
	}

}
