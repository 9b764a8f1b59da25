/*
 * Lets page JavaScript open a date-time picker and receive the chosen value through a named
 * JavaScript function. setKndTime parses the request and turns ':' and '/' into '-' in the format
 * and the bounds. It drops both bounds when the maximum is earlier than the minimum, then shows
 * DateTimePickerDialog. On selection, the fields are zero-padded and cut to the shape that
 * getDateType derives from the format. The result and tagID are then posted to sCallback through
 * callBackHtml on the handler's thread.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.utils.CommonUtils;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.DateTimePickerDialog;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日期
 */
public class CalendarFunc {
    private Handler mHandler = null;
	private WebView mWebView = null;
	private Context mContext;
	/**
	 * Read when the picker returns, not captured per request, so a request made while an earlier
	 * dialog is still open replaces the tagID that the earlier reply will carry.
	 */
	private String mTagID;//用于区分当前选择时间的组件

	public CalendarFunc(Context context, WebView webView, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
		this.mWebView = webView;
	}
	
	/**
	 * 弹出日期时间选择框，可限定最大、最小时间，选择结果回调给页面
	 * @param inputJson 参数
	 */
	@JavascriptInterface
    public void setKndTime(String inputJson) {
		// Requests rejected by CommonUtils.isFastDoubleClick are dropped with no reply to the
		// page.
		if(!CommonUtils.isFastDoubleClick()){
			try {
				JSONObject inputObj = new JSONObject(inputJson);
            	mTagID = inputObj.optString("tagID");
            	final String sCallback = inputObj.optString("sCallback");
            	final String fCallback = inputObj.optString("fCallback");
                // For example, "yyyy/MM/dd" becomes "yyyy-MM-dd" and "HH:mm" becomes "HH-mm",
                // which is why getDateType also accepts "HH-mm".
                final String format =inputObj.optString("format").replaceAll(":", "-").replaceAll("/", "-");
                String initDTime = inputObj.optString("initDTime").replaceAll(":", "-").replaceAll("/", "-");
                //方法设置传递进来的最大时间
            	String kndMaxTime = inputObj.optString("kndMaxTime").replaceAll(":", "-").replaceAll("/", "-");
            	String kndMinTime = inputObj.optString("kndMinTime").replaceAll(":", "-").replaceAll("/", "-");
                // Defaults to 0 when absent and is passed unchanged to the dialog.
                int minInterval = inputObj.optInt("minInterval", 0);
                if(!TextUtils.isEmpty(kndMaxTime)&&!TextUtils.isEmpty(kndMinTime)){
                	// The bounds are compared as plain digit strings with '-', whitespace and ':'
                	// removed. For example, min "10-30" gives 1030 and max "09-15" gives 915;
                	// since 915 < 1030, a toast is shown and both bounds are cleared. Any other
                	// leftover character throws NumberFormatException, which the catch below turns
                	// into a toast.
                	long longMax = Long.valueOf(kndMaxTime.replaceAll("[-\\s:]", ""));
                	long longMin = Long.valueOf(kndMinTime.replaceAll("[-\\s:]", ""));
                	if(longMax<longMin){
                		ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.format_time_error));
                		kndMaxTime = null;
                		kndMinTime = null;
                	}
                }
                // Receives null bounds when they were cleared above.
                new DateTimePickerDialog(mContext, format, initDTime, kndMaxTime, kndMinTime,minInterval, new DateTimePickerDialog.OnDateTimeSetListener() {
                    
                    @Override
                    public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth,int hour,int minute) {
                    	String y = year + "";
                    	final String m,d,h,mi;
                    	// Each value below 10 gets a leading zero, e.g. 7 becomes "07"; the month
                    	// is padded as the dialog delivers it.
                    	if(monthOfYear < 10){
                    		m = "0" + monthOfYear;
                    	}else{
                    		m = monthOfYear + "";
                    	}
                    	if(dayOfMonth<10){
                    		d = "0" + dayOfMonth;
                    	}else{
                    		d = dayOfMonth + "";
                    	}
                    	if(hour < 10){
                    		h = "0" + hour;
                    	}else{
                    		h = hour + "";
                    	}
                    	if(minute < 10){
                    		mi = "0"+minute;
                    	}else{
                    		mi = minute + "";
                    	}
                    	String srcDTime = "";
                    	// For example, format "HH:mm" maps to type 4, so hour 9 and minute 5 yield
                    	// "09:05"; an unknown format falls to 0 and returns the full date and
                    	// time.
                    	switch (getDateType(format)) {
                    	case 0:
                    		srcDTime = y+"-"+m+"-"+d+" "+h+":"+mi; 
                    		break;
                    	case 1:
                    		srcDTime = y+"-"+m+"-"+d;  
                    		break;
                    	case 2:
                    		srcDTime = y+"-"+m; 
                    		break;
                    	case 3:
                    		srcDTime = m+"-"+d; 
                    		break;
                    	case 4:
                    		srcDTime = h+":"+mi; 
                    		break;
                    	case 5:
                    		srcDTime = y; 
                    		break;
                    	}
                        // The reply object is {"result": formatted value, "tagID": current tag}; a
                        // failed put is only logged.
                        JSONObject jsonObj = new JSONObject();
                        try {
                        	jsonObj.put("result", srcDTime);
                        	jsonObj.put("tagID", mTagID);
                        	 
                        } catch (JSONException e) {
                        	e.printStackTrace();
                        } 
                        callBackHtml(sCallback, jsonObj.toString());
                    }
                }).show();
            } catch (JSONException | NumberFormatException e1) {
            	e1.printStackTrace();
            	ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
		}
	}
	 
	/**
	 * Posts to the handler so loadUrl runs on the handler's thread, and turns the "\/" that
	 * JSONObject writes back into "/" before placing the text in quotes.
	 */
	private void callBackHtml(final String callback,final String result){
    	mHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			if (mWebView != null) {
    				mWebView.loadUrl("javascript:" + callback + "('"+ result.replaceAll("\\\\/", "/")+"')");
    			}
    		}
    	});
    }
	
	/**
     * 根据传入的format参数，确定需要选择的时间类型
     * @param formatTime
     * @return
     */
    private int getDateType(String formatTime){
    	// Matches ignore case; an empty or unrecognised format returns 0.
    	if("yyyy-MM-dd".equalsIgnoreCase(formatTime)){
    		return 1;
    	}else if("yyyy-MM".equalsIgnoreCase(formatTime)){
    		return 2;
    	}else if("MM-dd".equalsIgnoreCase(formatTime)){
    		return 3;
    	}else if("HH:mm".equalsIgnoreCase(formatTime) || "HH-mm".equalsIgnoreCase(formatTime)){
    		// format 中的 ":" 已被替换为 "-"
    		return 4;
    	}else if("yyyy".equalsIgnoreCase(formatTime)){
    		return 5;
    	}else{
    		return 0;
    	}
    }
}
