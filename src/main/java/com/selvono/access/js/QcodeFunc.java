/*
 * Lets page script start a QR scan through AccessInstance and report the outcome back by calling a
 * JavaScript function named in the request. openQcode parses the JSON request and uses type to
 * choose a single scan or a continuous scan. It gives AccessInstance a callback that wraps the
 * outcome in JSON. callBackHtml then loads a javascript: URL into the WebView through mHandler.
 * The only state is the three references set by the constructor.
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
 * Qcode_相关方法
 */
public class QcodeFunc {

	private Context mContext;
	private Handler mHandler = null;
	private WebView mWebView = null;
	
	public QcodeFunc(Context context, Handler handler, WebView webView) {
		mContext = context;
		mHandler = handler;
		mWebView = webView;
		
	}
	
	/**
	 * @param _params	type 1：识别出获取到的二维码,并返回给js；其他：连续扫描
	 */
	@JavascriptInterface
	public void openQcode(String _params) {
		try {
			JSONObject jsonObject = new JSONObject(_params);
			// A missing or non-numeric type falls back to 1, so a request such as
			// {"sCallback":"cb"} runs a single scan.
			int type = jsonObject.optInt("type", 1);//1：识别出获取到的二维码,并返回给js；其他：连续扫描
			// optString yields an empty string for an absent key; result is used only by the
			// continuous branch, which hands it to goScanContinue unchanged.
			final String result = jsonObject.optString("result");
			final String sCallback = jsonObject.optString("sCallback");
			final String fCallback = jsonObject.optString("fCallback");
			if(type==1){//识别出获取到的二维码,并返回给js
				AccessInstance.getInstance(mContext).goScan(new AccessInstance.AccessCallBack() {
					@Override
					public void success(String param) {
						// The scanned text reaches sCallback wrapped as {"result": text}.
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("result", param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						callBackHtml(sCallback, jsonObject.toString());
					}

					@Override
					public void error(String param) {
						// The error text from AccessInstance is dropped, so fCallback receives
						// only {"status":"error"}.
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("status", "error");
						} catch (JSONException e) {
							e.printStackTrace();
						}	
						callBackHtml(fCallback, jsonObject.toString());
					}
				});	
			}else{//连续扫描
				AccessInstance.getInstance(mContext).goScanContinue(new AccessInstance.AccessCallBack() {
					@Override
					public void success(String param) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("result", param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						callBackHtml(sCallback, jsonObject.toString());
					}

					@Override
					public void error(String param) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("status", "error");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						callBackHtml(fCallback, jsonObject.toString());
					}
				}, result);			}
		} catch (JSONException e) {
			// A request that is not valid JSON produces a toast, and neither callback is called.
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}

	}
	
	private void callBackHtml(final String callback, final String result) {
		// @JavascriptInterface methods are called on a WebView bridge thread, so the javascript:
		// call is posted to mHandler to run on that handler's thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Example: {"result":"a\/b's"}, with the \/ that org.json writes for a slash,
				// first becomes {"result":"a/b's"} and then {"result":"a/b\'s"}, so the page gets
				// back the JSON text unchanged.
				if (mWebView != null) {
					// backslashes and single quotes are escaped so the value reaches the page as it is
					mWebView.loadUrl("javascript:" + callback + "('"
							+ result.replaceAll("\\\\/", "/").replace("\\", "\\\\").replace("'", "\\'") + "')");
				}
			}
		});
	}
	
}
