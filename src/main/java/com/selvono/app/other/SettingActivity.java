/*
 * Settings screen that turns each row tap into one action: opening another activity, running a
 * scan-to-login flow, showing the logout dialog, loading a local or remote web page, or checking
 * for an app update. When the update check finds a new version, it sends the SHOW_UPDATA_SOFT
 * broadcast and caches the url and vf in DataCache. The broadcast reaches the receiver registered
 * in initView, which shows the new-version badge at once, and initView also reads the cached url
 * to show the badge when the screen is created again. A scanned code must be confirmed in a dialog
 * before it is posted to the server with the saved login name.
 */
package com.selvono.app.other;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.access.AccessInstance;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.xsimple.crm.formal.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 其他页面
 */
public class SettingActivity extends  BaseActivity implements View.OnClickListener{

	/**
	 * Set to this activity in initView and used as the context for intents, dialogs, toasts and
	 * requests, including inside network callbacks.
	 */
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_setting);
		initView();

	}
	private void initView(){
		mContext = this;
		initTopBarLeftAndTitle(R.id.set_actionbar,getString(R.string.set));
		findViewById(R.id.check_update_rl).setOnClickListener(this);
		findViewById(R.id.about_soft_rl).setOnClickListener(this);
		findViewById(R.id.change_pwd_rl).setOnClickListener(this);
		findViewById(R.id.qr_code_login_rl).setOnClickListener(this);
		findViewById(R.id.service_support_rl).setOnClickListener(this);
		findViewById(R.id.feedback_rl).setOnClickListener(this);
		findViewById(R.id.experience_btn).setOnClickListener(this);
		findViewById(R.id.base_exit).setOnClickListener(this);
		findViewById(R.id.tv_service_agreement).setOnClickListener(this);
		findViewById(R.id.tv_privacy_agreementt).setOnClickListener(this);
		// If getSoftVersion returns 1.2.0, the label reads "v 1.2.0", or "v 1.2.0_test" when the
		// build type is "test".
		String version = "v "+Util.getSoftVersion();
		if(PubConstant.BUILD_VERSION_TYPE.equals("test")){
			version += "_test";
		}
		((TextView)findViewById(R.id.soft_version)).setText(version);

		// The badge shows whenever the cached value is anything other than the empty string;
		// checkUpdate stores the url under this key after it finds a newer version.
		if(!"".equals(DataCache.getInstance().get("update_url"))){
			findViewById(R.id.new_iv).setVisibility(View.VISIBLE);
		}
		// Registered once per creation; onDestroy unregisters the same receiver object, so the two
		// calls must stay paired.
		initReceiver();
	}

	private void initReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(PubConstant.SHOW_UPDATA_SOFT);
		registerReceiver(receiver,filter);
	}

	/**
	 * Reacts only to SHOW_UPDATA_SOFT, which checkUpdate broadcasts, and ignores every other
	 * action.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(PubConstant.SHOW_UPDATA_SOFT.equals(action)){
				findViewById(R.id.new_iv).setVisibility(View.VISIBLE);
				return;
			}
		}
	};

	//梳毁广播
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registerReceiver call from initReceiver, so the receiver does not outlive the
		// activity.
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {

		// Each known row id selects one branch; a click from any other view does nothing.
		if(v.getId() == R.id.check_update_rl){  //版本更新
			checkUpdate();
		}else if(v.getId() == R.id.about_soft_rl){ //关于
			startActivity(new Intent(mContext, SoftInfoActivity.class));
		}else if(v.getId() == R.id.change_pwd_rl){ //修改密码
			startActivity(new Intent(mContext,ChangePwdActivity.class));
		}else if(v.getId() == R.id.qr_code_login_rl){//扫一扫
			AccessInstance.getInstance(mContext).goScan(new AccessInstance.AccessCallBack() {

				@Override
				public void success(String result) {
					// Null, empty, "null" and "NULL" results are dropped silently, as are scan
					// errors; any other text goes to the confirmation dialog.
					if(result !=null &&!result.equals("") && !result.equals("null") && !result.equals("NULL")){
						showDialog(result);
					}
				}

				@Override
				public void error(String msg) {
				}
			},false);
		}else if(v.getId() == R.id.service_support_rl){ //问题反馈
			startActivity(new Intent(mContext,OpinionOneActivity.class));
		}else if(v.getId() == R.id.feedback_rl){
			startActivity(new Intent(mContext,OpinionFeedbackActivity.class));
		}else if(v.getId() == R.id.experience_btn){
			String experienceRoute = "ExperienceObj";
			String experiencePath = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html";
			File experienceFile = new File( experiencePath);
			//判断路径是否存在
			if (!experienceFile.exists()) {
				// The existence check runs before the route is appended, because a path with a
				// fragment would not match a real file.
				ToastUtil.showToast(mContext, getResources().getString(R.string.html_address_is_null2));
			} else {
				//路径存在
				experiencePath += "#/" + experienceRoute;
				Intent intent= new Intent(mContext, WebViewActivity.class);
				intent.putExtra("htmlPath","file://"+experiencePath);
				startActivity(intent);
			}
		} else if (v.getId() == R.id.base_exit) {
			// Writes isOutLogin as false before the logout dialog is shown.
			PreferenceUtils.getInstance().putBoolen("isOutLogin", false);
			Util.showLogOutDialog(mContext);
		} else if (v.getId() == R.id.tv_privacy_agreementt) {
			startWeb("https://app.provider.example/app/privacy_policy.html","隐私协议");
		} else if (v.getId() == R.id.tv_service_agreement) {
			startWeb("https://app.provider.example/app/user_agreement.html","服务协议");
		}
	}

	/**
	 * Opens a web page screen, passing the page address and the screen title as extras.
	 */
	private void startWeb(String url,String titName) {
		Intent intent = new Intent(this,WebViewTestActivity.class);
		intent.putExtra("htmlPath",url);
		intent.putExtra("titleName",titName);
		startActivity(intent);
	}

	/**
	 * The login request runs only when the positive button is pressed; the negative button has no
	 * listener, so cancelling just closes the dialog.
	 */
	public void showDialog(final String qrcodeNum) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.exit_prompt_title));
		builder.setMessage(mContext.getString(R.string.scan_success_login));
		builder.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				QR_Code_crm_Login(qrcodeNum);
			}
		});
		builder.setNegativeButton(mContext.getString(android.R.string.cancel), null);
		builder.create().show();
	}

	/**
	 * 二维码登陆网页crm
	 * @param qrcodeNum
	 */
	private void QR_Code_crm_Login(String qrcodeNum) {
		// If put throws, the stack trace is printed and the request is still sent with whichever
		// fields were added before the failure.
		JSONObject object = new JSONObject();
		try {
			object.put("qrcodeNum", qrcodeNum);
			String loginname = PreferenceUtils.getInstance().getString("save_name", "");
			object.put("loginName", loginname);
			object.put("appKey", "YOUR_APP_KEY");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sends the JSON as a POST string body to the app host plus the scan path.
		String url = AppContext.getInstance().getAppHost() + "/qrcode/v1/scan";
		OkRequest request = OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.postString);
		request.setUrl(url);
		request.setContent(object.toString());
		request.execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// optBoolean gives false for a status that is not a boolean, so that also
						// shows the failure toast, while a response without status stays silent.
						if (jsonObject != null && jsonObject.has("status")) {
							boolean bool = jsonObject.optBoolean("status");
							if(!bool){
								ToastUtil.showToast(mContext,mContext.getResources().getString(R.string.scan_login_failed));
							}
						}
					}

					@Override
					public void onError(String errorMessage) {
						ToastUtil.showToast(mContext,mContext.getResources().getString(R.string.scan_login_failed));
					}
				});
	}

	/**
	 * 检测更新
	 */
	private void checkUpdate(){
		// The query holds four key/value pairs, each taken from the matching
		// RequestConfig.CheckUpdate entry.
		Map<String,String> postData = new HashMap<String,String>();
		postData.put(RequestConfig.CheckUpdate.key.toString(), RequestConfig.CheckUpdate.key.getValue());
		postData.put(RequestConfig.CheckUpdate.plat.toString(), RequestConfig.CheckUpdate.plat.getValue());
		postData.put(RequestConfig.CheckUpdate.ver.toString(), RequestConfig.CheckUpdate.ver.getValue());
		postData.put(RequestConfig.CheckUpdate.vtype.toString(), RequestConfig.CheckUpdate.vtype.getValue());

		String url = RequestConfig.CheckUpdate.url.getValue();

		OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.get)
				.setUrl(url)
				.setShowLoading(true)
				.setParams(postData)
				.execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// optString returns "" when url is absent; a value that Util.isNull
						// accepts means the app is current.
						String newUrl = jsonObject.optString("url");
						if(Util.isNull(newUrl)){
							ToastUtil.showToast(mContext, R.string.setting_the_new_version);
						}else{
							// Broadcast before vf is parsed, so the badge appears even when the
							// parse below fails.
							mContext.sendBroadcast(new Intent(PubConstant.SHOW_UPDATA_SOFT));

							try {
								// A missing or non-numeric vf throws NumberFormatException, which
								// is caught below, so no dialog appears and nothing is cached; vf
								// "1" gives type 1, which is passed to the dialog and cached as
								// "1".
								int type = Integer.parseInt(jsonObject.optString("vf"));
								Util.showUpdateDialog(mContext,newUrl,getString(R.string.soft_update_prompt),getString(R.string.exit_prompt_title),type,true);
								DataCache.getInstance().put("update_url", newUrl);
								DataCache.getInstance().put("Update_vf", type+"");
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onError(String errorMessage) {
						// Shows the server or network error text after a fixed prefix.
						ToastUtil.showToast(mContext,"版本更新错误信息："+errorMessage);
					}
				});
	}

}
