/*
 * Lets page JavaScript open an attachment, given either a direct path or a file ID looked up in
 * the download records. A non-empty filePath wins. Otherwise the path stored for fileID is used,
 * and only if that file exists on disk. A non-empty type selects openFileByType, else openFile.
 * Malformed JSON shows a parameter-error toast.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.access.AccessInstance;
import com.selvono.data.db.IMFileDao;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.xsimple.crm.formal.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打开附件
 */
public class AccessoryFunc {
    private Handler mHandler = null;
	private WebView mWebView = null;
	private Context mContext;
	private IMFileDao mIMFileDao;

	public AccessoryFunc(Context context, Handler handler, WebView webView) {
		this.mWebView = webView;
		this.mHandler = handler;
		this.mContext = context;
		mIMFileDao = new IMFileDao(mContext);
	}
	
	/**
	 * 打开附件
	 */
	@JavascriptInterface
	public void openFile(String inputJson) {
		try {
			JSONObject jsonObject = new JSONObject(inputJson);
			String type = jsonObject.optString("type");  
			String fileName = jsonObject.optString("fileName");  
			String fileID = jsonObject.optString("fileID");  
			String filePath = jsonObject.optString("filePath");  
			// If fileID has no record, or its file is no longer on disk, nothing is opened and the
			// page gets no reply.
			if(Util.isNull(filePath)){
				String fPath = mIMFileDao.getDownloadInfo(fileID);  
				if(!Util.isNull(fPath)&&new File(fPath).exists()){
					if(Util.isNull(type)){
						AccessInstance.getInstance(mContext).openFile(fPath);
					}else{
						AccessInstance.getInstance(mContext).openFileByType(type, fPath);
					}
				}
			}else{
				if(Util.isNull(type)){
					AccessInstance.getInstance(mContext).openFile(filePath);
				}else{
					AccessInstance.getInstance(mContext).openFileByType(type, filePath);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		} 
	}
}
