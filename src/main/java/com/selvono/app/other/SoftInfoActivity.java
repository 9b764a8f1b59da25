/*
 * About screen that first shows the description cached in preferences, or a string resource when
 * nothing has been cached, then posts a request for the latest description. The response is saved
 * to the same preference key and shown, so the next visit starts with the fetched text.
 */
package com.selvono.app.other;

import android.os.Bundle;
import android.widget.TextView;

import com.selvono.RequestConfig;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.crm.formal.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 关于
 */
public class SoftInfoActivity extends  BaseActivity {
	
	private TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_soft_info);
		
		initTopBarLeftAndTitle(R.id.soft_info_actionbar, this.getString(R.string.setting_func_title03));

		mTextView = (TextView)findViewById(R.id.des_text);
		// On first launch nothing is stored under "strValue", so the resource text is shown until
		// the request returns.
		String txt = PreferenceUtils.getInstance().getString("strValue",getResources().getString(R.string.kingnod_duty));
		mTextView.setText(txt);
		LoadSoftInfo();
	}
	
	//软件简介
	private void LoadSoftInfo(){
		Map<String,String> postData = new HashMap<String, String>();
		postData.put(RequestConfig.LoadSoftInfo.key.toString(),RequestConfig.LoadSoftInfo.key.getValue());
		
		String url = RequestConfig.LoadSoftInfo.url.getValue();

		OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.post)
					  .setUrl(url)
					  .setParams(postData)
					  .execute(new NetCallbckListenner() {
			          @Override
			          public void onResponse(JSONObject jsonObject) {
			        	  // Literal backslash-n pairs in the text become real line breaks, e.g.
			        	  // "a\\nb" becomes two lines; a missing detail yields "", which is still
			        	  // cached and shown.
			        	  String value = jsonObject.optString("detail").replace("\\n", "\n");
							PreferenceUtils.getInstance().putString("strValue", value);
  	    	  			  mTextView.setText(value);
			          }
			          @Override
			          public void onError(String errorMessage) {
						  // Any request failure only produces a toast, and the cached or default
						  // text stays on screen.
						  ToastUtil.showToast(ct, errorMessage.toString());
					  }
		     });
	}
	
}
