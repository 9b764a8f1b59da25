/*
 * Sends a business card photo to a recognition service and passes the replies to an
 * AccessInstance.AccessCallBack. Both upVCard methods run the same AsyncTask. Its background step
 * turns the image file into URL-safe Base64 JPEG text. Its onPostExecute, back on the main thread,
 * posts that text as JSON to the recognition endpoint. The method without uploadUrl returns the
 * recognition reply directly. The method with uploadUrl first signals progress, then calls upload,
 * which sends the original file and merges both replies.
 */
package com.selvono.access.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.selvono.access.AccessInstance;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VCardUtils {
	private static VCardUtils instance = null;
	private static final String CHARSET = "utf-8"; // 设置编码
	private static final int TIME_OUT = 1000 * 60; // 超时时间

	private VCardUtils() {
		super();
	}

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static VCardUtils getInstance() {
		if (instance == null) {
			synchronized (VCardUtils.class) {
				instance = new VCardUtils();
			}
		}
		return instance;
	}

	/**
	 * 识别名片
	 * @param ct		上下文
	 * @param fPath		名片图片路径
	 * @param callBack	回调
	 */
	public void upVCard(final Context ct, String fPath,
			final AccessInstance.AccessCallBack callBack) {
		AsyncTask<String, Void, String> upVcardTask = new AsyncTask<String, Void, String>() {
			/**
			 * 压缩图片
			 */
			protected String doInBackground(String... params) {
				// Runs off the main thread. The file at params[0] is decoded through BitmapUtil
				// with the bounds 480 and 800, then compressed as JPEG at quality 100 into memory.
				Bitmap bitmap = BitmapUtil.decodeThumbBitmapForFile(params[0],
						480, 800);
				/** 压缩图片 **/
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

					baos.flush();

					baos.close();

				} catch (IOException e) {
				}
				/** 转成Base64 **/
				String picBase64 = Base64.encodeToString(baos.toByteArray(),
						Base64.URL_SAFE);
				// URL_SAFE Base64 uses - and _ in place of + and /. This text becomes the image
				// field of the request body.
				return picBase64;
			}

			/**
			 * 联网上传图片进行识别
			 */
			@Override
			protected void onPostExecute(String result) {
				
				/**联网**/
				HashMap<String, String> head = new HashMap<String, String>();
				// Runs on the main thread once the background step returns. The headers carry a
				// version, an app key and a token for the service.
				head.put("X-xSimple-Version", "2.1");
				head.put("X-xSimple-AppKey", "YOUR_APP_KEY");
				head.put("X-xSimple-Token", "YOUR_TOKEN");

				JSONObject body = new JSONObject();
				try {
					// A failed put is only logged; the body stays an empty object and is still
					// posted.
					body.put("image", result);
					
				} catch (JSONException e) {
					
					e.printStackTrace();
				}

				OkRequest request = OkHttpManager.request(ct,
						OkHttpManager.REQUEST_TYPE.postString);
				request.setUrl("http://vcard.example:9712/jsse/api/vcard");
				request.setHeaders(head);
				request.setContent(body.toString());
				// The recognition reply reaches the caller unchanged as JSON text, and failures go
				// to error. With a null callBack, neither outcome is reported.
				request.execute(new NetCallbckListenner() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						
						if (callBack != null)
							callBack.success(jsonObject.toString());

					}

					@Override
					public void onError(String errorMessage) {
						
						if (callBack != null)
							callBack.error(errorMessage);

					}
				});
			}

		};
		upVcardTask.execute(fPath);

	}

	/**
	 * 识别并上传名片
	 * @param uploadUrl  上传名片的url
	 * @param ct			上下文
	 * @param fPath			名片图片路径
	 * @param callBack
	 */
	public void upVCard(final String uploadUrl ,final Context ct, String fPath,
			final AccessInstance.AccessCallBack callBack) {
		AsyncTask<String, Void, String> upVcardTask = new AsyncTask<String, Void, String>() {
			/**
			 * 压缩图片
			 */
			protected String doInBackground(String... params) {
				Bitmap bitmap = BitmapUtil.decodeThumbBitmapForFile(params[0],
						480, 800);
				/** 压缩图片 **/
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					baos.flush();
					baos.close();

				} catch (IOException e) {
				}
				/** 转成Base64 **/
				String picBase64 = Base64.encodeToString(baos.toByteArray(),
						Base64.URL_SAFE);
				return picBase64;
			}

			/**
			 * 联网上传图片进行识别
			 */
			@Override
			protected void onPostExecute(String result) {
				
				/**联网 获取名片**/
				HashMap<String, String> head = new HashMap<String, String>();
				head.put("X-xSimple-Version", "2.1");
				head.put("X-xSimple-AppKey", "YOUR_APP_KEY");
				head.put("X-xSimple-Token", "YOUR_TOKEN");
				
				JSONObject body = new JSONObject();
				try {
					body.put("image", result);
					
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				
				OkRequest request = OkHttpManager.request(ct,
						OkHttpManager.REQUEST_TYPE.postString);
				request.setUrl("http://vcard.example:9712/jsse/api/vcard");
				request.setHeaders(head);
				request.setContent(body.toString());
				request.execute(new NetCallbckListenner() {
					
					@Override
					public void onResponse(JSONObject jsonObject) {
						
						// In this method success fires twice. The first call carries
						// {"isUpload":true}, so the caller knows recognition finished. The second
						// comes from upload once the file upload ends. upload is reached only with
						// a non-null callBack, which it relies on.
						if (callBack != null)
						{
							/** 正在上传名片 **/
							JSONObject jsonObject_upload=new JSONObject();
							
							try {
								jsonObject_upload.put("isUpload", true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							callBack.success(jsonObject_upload.toString());
							
							/** 后台进行名片的上传 **/
							upload(ct,uploadUrl,fPath,jsonObject,callBack);

						}
						
					}
					
					@Override
					public void onError(String errorMessage) {
						
						if (callBack != null)
							callBack.error(errorMessage);
						
					}
				});
			}

		};
		upVcardTask.execute(fPath);

	}

	/**
	 * 根据序号取名片字段名
	 */
	private String getKey(String i) {
		// Maps a field number given as text to a card field name; for example "7" gives email.
		// Numbers outside 0 to 16 give an empty string, and non-numeric text makes parseInt throw
		// NumberFormatException.
		String key = "";

		int key_int = Integer.parseInt(i);

		switch (key_int) {
			case 0 :
				key = "name";
				break;
			case 1 :
				key = "姓";
				break;
			case 2 :
				key = "名";
				break;
			case 3 :
				key = "tel";
				break;
			case 4 :
				key = "家庭电话";
				break;
			case 5 :
				key = "fax";
				break;
			case 6 :
				key = "mobile";
				break;
			case 7 :
				key = "email";
				break;
			case 8 :
				key = "site";
				break;
			case 9 :
				key = "duty";
				break;
			case 10 :
				key = "company";
				break;
			case 11 :
				key = "address";
				break;
			case 12 :
				key = "邮政编码";
				break;
			case 13 :
				key = "备注";
				break;
			case 14 :
				key = "即时消息";
				break;
			case 15 :
				key = "dept";
				break;
			case 16 :
				key = "昵称";
				break;
		}

		return key;

	}

	/**
	 * 上传名片图片
	 * 
	 * @param url
	 * @param filePath
	 */
	private void upload(Context ct,String url, String filePath,final JSONObject jsonObject,final AccessInstance.AccessCallBack callBack) {
		// Posts the original image file, not the compressed copy, as the multipart form field file
		// to url.
		OkHttpManager
				.upload(ct, OkHttpManager.UPLOAD_TYPE.form)
				.setUrl(url)
				.addFormFile("file", new File(filePath))
				.execute(new NetCallbckListenner() {

					@Override
					public void onResponse(JSONObject jsonObject_msg) {

						try {
							// Copies fId, code and fileUrl from the upload reply into the
							// recognition object; optString gives an empty string for any that are
							// missing.
							jsonObject.put("fId", jsonObject_msg.optString("fId"));
							jsonObject.put("code", jsonObject_msg.optString("code"));
							jsonObject.put("fileUrl", jsonObject_msg.optString("fileUrl"));
							
							// A reply without a data object is replaced by an empty one, so the
							// five optString reads below yield empty strings instead of failing.
							JSONObject jsonObject_data=jsonObject.optJSONObject("data");
							// No card read: its fields stay empty.
							if (jsonObject_data == null) {
								jsonObject_data = new JSONObject();
							}
							String email=jsonObject_data.optString("email");
							String name=jsonObject_data.optString("name");
							String tel=jsonObject_data.optString("tel");
							String company=jsonObject_data.optString("company");
							String address=jsonObject_data.optString("address");
						
							// Five card fields from the recognition data are copied into the
							// upload reply with spaces, newlines, tabs and carriage returns
							// removed. For example, "A B\n" becomes "AB".
							jsonObject_msg.put("email", email.replace(" ", "")
									.replace("\n", "").replace("\t", "").replace("\r", ""));
							jsonObject_msg.put("name", name.replace(" ", "")
									.replace("\n", "").replace("\t", "").replace("\r", ""));
							jsonObject_msg.put("tel", tel.replace(" ", "")
									.replace("\n", "").replace("\t", "").replace("\r", ""));
							jsonObject_msg.put("company", company.replace(" ", "")
									.replace("\n", "").replace("\t", "").replace("\r", ""));
							jsonObject_msg.put("address", address.replace(" ", "")
									.replace("\n", "").replace("\t", "").replace("\r", ""));
							
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The caller receives the upload reply with the cleaned fields added. The
						// recognition object, now holding the upload fields, is only logged.
						callBack.success(jsonObject_msg.toString());
						Log.e("yanzheng", "名片上传成功     "+jsonObject.toString());
					}

					@Override
					public void onError(String errorMessage) {
						// An upload failure is still reported through success, as {"status":"1"},
						// so the caller has to check the status field rather than expect error.
						JSONObject jsonObject_err= new JSONObject();
						try {
							jsonObject_err.put("status", "1");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						callBack.success(jsonObject_err.toString());
						Log.e("yanzheng", "名片上传失败   "+errorMessage);
					}
				});
	}
}
