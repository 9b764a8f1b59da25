/*
 * Bridges page JavaScript to the camera, the image library and an image viewer, replying through
 * named JavaScript functions. goPhoto and fromImgLibrary follow the same flow. They read size and
 * return options, get an image path from AccessInstance, then build a JSON description on a
 * background thread: name, size, path and optional encoded image data. That description is
 * returned at once, or, when uploadUrl is set, the page first gets isUpload and later the
 * description plus the upload result. Cancel and error replies carry status "cancel"; upload
 * failure goes to fCallback.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.access.AccessInstance;
import com.selvono.access.util.BitmapUtil;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.crm.formal.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 照相
 */
public class CaptureFunc {
	/**
	 * Width and height default to 150 and keep the values parsed by the most recent request,
	 * shared by every later one; mQuality always stays 80.
	 */
	private int mWidth = 150, mHeight = 150,mQuality = 80;
	private Handler mHandler = null;
	private WebView mWebView = null;
	private Context mContext;

	public CaptureFunc(Context context, Handler handler, WebView webView) {
		this.mWebView = webView;
		this.mHandler = handler;
		this.mContext = context;
	}

	/**
	 * 照相
	 */
	@JavascriptInterface
	public void goPhoto(String inputJson) {
		try {
			JSONObject jsonObject = new JSONObject(inputJson);
			// Only goPhoto has default callback names; fromImgLibrary defaults to empty strings.
			final String sCallback = jsonObject.optString("sCallback", "KND.NativeCb.photoFinish");
			final String fCallback = jsonObject.optString("fCallback", "KND.NativeCb.failed");
			final String backType = jsonObject.optString("backType");
			final String wDivisor = jsonObject.optString("wDivisor");
			final String hDivisor = jsonObject.optString("hDivisor");
			final String uploadUrl = jsonObject.optString("uploadUrl");
			try {
				// If wDivisor is "300" and hDivisor is empty, mWidth becomes 300 and mHeight keeps
				// its previous value, because the exception hits only the second parse.
				mWidth = Integer.parseInt(wDivisor);
				mHeight = Integer.parseInt(hDivisor);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			AccessInstance.getInstance(mContext).goPicture(new AccessInstance.AccessCallBack() {
				
				@Override
				public void success(final String path) {
					// A null path, the literal text "null" or an empty path is treated as a
					// cancel.
					if (path != null && !"null".equals(path)&&!"".equals(path)) {
						// Reading the file length and encoding the bitmap run off the calling
						// thread; callBackHtml posts the replies back to the handler.
						new Thread() {
							public void run() {
								File imagePath = null;
								JSONObject jsonObject = null;
								imagePath = new File(path);
								jsonObject = new JSONObject();
									try {
										jsonObject.put("imgName", imagePath.getName());
										jsonObject.put("size", imagePath.length());
										jsonObject.put("imgPath", path);
										// backType "1" or "3" adds imgData, encoded with the
										// width, height and quality held at that moment.
										if ("1".equals(backType)|| "3".equals(backType)) {
											jsonObject.put("imgData", BitmapUtil.bitmapToString(path, mWidth,mHeight, mQuality));
										}
										// Without uploadUrl there is one reply. With it, the page
										// first gets {"isUpload":true} on sCallback, and the full
										// description arrives later from upload on the same
										// callback.
										if (uploadUrl.equals("")) {
											callBackHtml(sCallback, jsonObject.toString());
										} else {
											JSONObject jsonObject_upload = new JSONObject();
											jsonObject_upload.put("isUpload", true);
											callBackHtml(sCallback, jsonObject_upload.toString());
											upload(uploadUrl, path,jsonObject, sCallback, fCallback);
										}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
					} else {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("status", "cancel");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						callBackHtml(sCallback, jsonObject);
					}
					
				}
				
				@Override
				public void error(String Msg) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("status", "cancel");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callBackHtml(sCallback, jsonObject);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	
	/**
	 * 上传照片
	 */
	private void upload(String uploadUrl, final String path,final JSONObject jsonObject,final String sCallback,final String fCallback) { 
		final Map<String, File> files = new HashMap<String, File>();
		File file = new File(path);
		files.put("file", file);  
		// Sends the image as a multipart form field named "file".
		OkHttpManager.upload(mContext,OkHttpManager.UPLOAD_TYPE.form)
		.setUrl(uploadUrl)
		.addFormFile("file", new File(path))
		.execute(new NetCallbckListenner() {
			
			@Override
			public void onResponse(JSONObject rsJson) {
				try {
					// The server's fId, code and fileUrl are added to the same description object;
					// missing keys become "".
					jsonObject.put("fId", rsJson.optString("fId"));
					jsonObject.put("code", rsJson.optString("code"));
					jsonObject.put("fileUrl", rsJson.optString("fileUrl"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callBackHtml(sCallback, jsonObject.toString());
				Log.e("yanzheng", "照片上传成功     "+rsJson.toString());
			}
			
			@Override
			public void onError(String msg) {
				// Upload failure replies {"status":"1"} on fCallback; the message is only logged.
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("status", "1");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callBackHtml(fCallback, jsonObject);
				Log.e("yanzheng", "照片上传失败   "+msg);
			}
		});
		
		
	}

	/**
	 * 查看图片
	 */
	@JavascriptInterface
	public void openPhoto(String inputJson) {
		try {
			JSONObject jsonObject = new JSONObject(inputJson);
			String imgPath = jsonObject.optString("imgPath");
			// An absent imgPath key passes an empty string.
			AccessInstance.getInstance(mContext).openImage(imgPath);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * 图片
	 */
	@JavascriptInterface
	public void fromImgLibrary(String inputJson) {
		try {
			JSONObject jsonObject = new JSONObject(inputJson);
			final String sCallback = jsonObject.optString("sCallback");
			final String fCallback = jsonObject.optString("fCallback");
			final String backType = jsonObject.optString("backType");
			final String wDivisor = jsonObject.optString("wDivisor");
			final String hDivisor = jsonObject.optString("hDivisor");
			final String uploadUrl = jsonObject.optString("uploadUrl");
				try {
					mWidth = Integer.parseInt(wDivisor);
					mHeight = Integer.parseInt(hDivisor);
				} catch (NumberFormatException e) {}
			AccessInstance.getInstance(mContext).startChooseImage(true, new AccessInstance.NativeImgCallBack() {
				 
				@Override
				public void resultImgCall(final List<String> result, boolean isAllFinish) {
					// Only the first chosen path is used; the list must have at least one entry.
					final String path = result.get(0); 
					if (path != null && !"null".equals(path)&&!"".equals(path)) {
						// saveMobileMatrixImage finishes in the background before onPostExecute
						// starts the thread that reads the file's size and data, so the
						// description reflects the saved file.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... arg0) {
								BitmapUtil.saveMobileMatrixImage(path);
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								new Thread() {
									@Override
									public void run() {
										File imagePath = null;
										JSONObject jsonObject = null;
										imagePath = new File(path);
										jsonObject = new JSONObject();
										 
										try {
											jsonObject.put("imgName", imagePath.getName());
											jsonObject.put("size", imagePath.length());
											jsonObject.put("imgPath", path);
											if ("1".equals(backType)|| "3".equals(backType)) {
												jsonObject.put("imgData", BitmapUtil.bitmapToString(path, mWidth,mHeight, mQuality));
											}
											if (uploadUrl.equals("")) {
												callBackHtml(sCallback, jsonObject.toString());
											} else {
												JSONObject jsonObject_upload = new JSONObject();
												jsonObject_upload.put("isUpload", true);
												callBackHtml(sCallback, jsonObject_upload.toString());
												upload(uploadUrl, path,jsonObject, sCallback, fCallback);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}.start();
							}
						}.execute();
					} else {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("status", "cancel");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						callBackHtml(sCallback, jsonObject);
					}
				}
				
				@Override
				public void error(String msg) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("status", "cancel");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callBackHtml(sCallback, jsonObject);
				}
			});
			 
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * Undoes "\/", then doubles backslashes and escapes single quotes, so the quoted JavaScript
	 * literal decodes back to the original text. For example, {"n":"it's"} is sent as
	 * {"n":"it\'s"} and the page receives it's unchanged.
	 */
	private void callBackHtml(final String callback, final String value) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					// 转义反斜杠和单引号，页面收到的值与原值相同
					String returnValue = value.replaceAll("\\\\/", "/").replace("\\", "\\\\").replace("'", "\\'");
					mWebView.loadUrl("javascript:" + callback + "('" + returnValue + "')");
				}
			}
		});
	}
	/**
	 * Escapes only single quotes; used for the small status objects.
	 */
	private void callBackHtml(final String callback, final JSONObject value) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					mWebView.loadUrl("javascript:" + callback + "('" + String.valueOf(value).replace("'", "\\'") + "')");
				}
			}
		});
	}
}
