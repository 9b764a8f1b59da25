/*
 * Changes the signed-in user's password. Each of the three fields has a watcher that strips a
 * trailing CJK ideograph as it is typed. The submit button runs local checks, then changpwd_crm
 * sends a JSON PUT with the old and new password. On success it shows a toast and finishes, and
 * finish hides the soft keyboard first.
 */
package com.selvono.app.other;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.crm.formal.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ChangePwdActivity extends BaseActivity implements View.OnClickListener {

	private Context ct;
	private EditText etOld, etNew, etNewConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		ct = this;

		initView();
	}

	private void initView() {
		initTopBarLeftAndTitle(R.id.changepwd_actionbar,  this.getString(R.string.setting_func_changpwd));
		etOld = (EditText) findViewById(R.id.change_pwd_et_old);
		etNew = (EditText) findViewById(R.id.change_pwd_et_new);
		etNewConfirm = (EditText) findViewById(R.id.change_pwd_et_new_confirm);
		etOld.addTextChangedListener(textWatcher);
		etNew.addTextChangedListener(textWatcher);
		etNewConfirm.addTextChangedListener(textWatcher);
		findViewById(R.id.change_pwd_btn_submit).setOnClickListener(this);
	}

	// 删除输入的中文字符
	private TextWatcher textWatcher=new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			if(s.length()>1){
				CharSequence str= s.subSequence(s.length()-1, s.length());
				String temp=str.toString();
				
				if(temp.matches("^[\u4e00-\u9fa5]")){
					s.delete(s.length()-1, s.length());
				}
			}else{
				// Covers length 0 and 1; an empty string never matches, so delete is not reached
				// with nothing to remove.
				String temp=s.toString();
				
				if(temp.matches("^[\u4e00-\u9fa5]")){
					s.delete(s.length()-1, s.length());	
				}
			}
		}
		
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.change_pwd_btn_submit:
			submitUpdatePwd();
			break;
		}
	}
	/**
	 * Hides the input first so the keyboard does not stay up after any finish path, including the
	 * one after a successful change.
	 */
	@Override
	public void finish() {
		hindInput();
		super.finish();
	}

	/**
	 * 提交修改密码
	 */
	private void submitUpdatePwd() {
		// The checks use trimmed copies, but changpwd_crm rereads the raw field text for the
		// request.
		String oldPwd = etOld.getText().toString().trim();
		String newPwd = etNew.getText().toString().trim();
		String newPwdConfirm = etNewConfirm.getText().toString().trim();
		if ("".equals(oldPwd)) {
			Toast.makeText(ct, getResources().getString(R.string.change_pwd_old), Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(newPwd)) {
			Toast.makeText(ct, getResources().getString(R.string.change_pwd_new), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!newPwd.equals(newPwdConfirm)) {
			Toast.makeText(ct,  getResources().getString(R.string.change_pwd_not_match), Toast.LENGTH_SHORT).show();
			return;
		}
		// The length limits are inclusive: "abc12" (5 characters) is rejected, and a 6 to 16
		// character password passes.
		if (newPwd.length()<6||newPwd.length()>16) {
			Toast.makeText(ct,  getResources().getString(R.string.change_check_txt), Toast.LENGTH_SHORT).show();
			return;
		}
		// Runs last, so a new password equal to the old one is reported only after matching and
		// length have passed.
		if (newPwd.equals(oldPwd)) {
			Toast.makeText(ct,  getResources().getString(R.string.change_pwd_not_match2), Toast.LENGTH_SHORT).show();
			return;
		}
		changpwd_crm();
	}
	/**
	 * Sends a form POST with the old password, the new one under the key "new" and the account
	 * name from AppContext. The CRM update runs only from onResponse, so it happens only after
	 * this request succeeds.
	 */
	public void  changpwd(){
		Map<String,String> postData = new HashMap<String, String>();
		postData.put(RequestConfig.UpdatePwd.old.toString(), etOld.getText().toString());
		postData.put("new", etNew.getText().toString());
		String username = AppContext.getInstance().getUserName();
		postData.put(RequestConfig.UpdatePwd.account.toString(),username);
		OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.post)
				.setUrl(RequestConfig.UpdatePwd.url.getValue())
				.setParams(postData)
				.execute(new NetCallbckListenner() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						changpwd_crm();
					}
					@Override
					public void onError(String error) {
						ToastUtil.showToast(ct,error);
					}
				});
	}

	/**
	 * Sends a PUT with a JSON body. loginName is the "save_name" preference in lower case, or
	 * empty if unset. Both password and confirmPassword take the new-password field.
	 */
	public void changpwd_crm(){
		JSONObject badyObject = new JSONObject();
		try {
			String useName = PreferenceUtils.getInstance().getString("save_name", "").toLowerCase();
			badyObject.put("confirmPassword", etNew.getText().toString());
			badyObject.put("loginName", useName);
			badyObject.put("oldPassword", etOld.getText().toString());
			badyObject.put("password", etNew.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

        Map<String, String> headers = new HashMap<>();
        headers.put("content-Type", "application/json");
        String urls = "https://crm.example/crm-web/";
        String url = urls+ "v1/staff_accounts/update-psw";
        OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.put).setUrl(url).setHeaders(headers).setContent(badyObject.toString()).execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                ToastUtil.showToast(ct, getResources().getString(R.string.change_pwd_ok));
                finish();
            }
            @Override
            public void onError(String errorMessage) {
                ToastUtil.showToast(ct, errorMessage);
            }
        });
    }

}
