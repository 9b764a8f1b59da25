/*
 * Resets a forgotten password by phone. The user types an account phone and asks for a text code,
 * then the code, phone and new password go as JSON to the reset endpoint. Clicks go through
 * onClick, which checks the account, code and password length before posting. The second field and
 * a Timer form a 60-second resend lockout shared by onClick and startTimer, and a progress dialog
 * covers each request. A successful reset closes the screen.
 */
package com.selvono.app.other;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ProgressDialog;
import com.selvono.xsimple.crm.formal.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码页面
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Length of the resend lockout in seconds; second equals it exactly when no countdown is
	 * running.
	 */
	public static final int TIME_SPAN = 60;

	TextView tvResend;
	EditText editAccount, editPwd, confirmEditPwd;
	EditText editCode;

	private ProgressDialog dialog;
	private Context ct;
	/**
	 * Counts down from TIME_SPAN to 0 during a lockout; onClick reads it to block resends, and
	 * only the UI thread changes it.
	 */
	private int second;
	private TextView tv_pwd_set;
	/**
	 * Last text of the account field as seen by its watcher, after any ideograph removal; onClick
	 * tests this, while the requests read the field directly.
	 */
	private String loginName;
	String code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		// Views must be found before init, since initView attaches watchers to editAccount and
		// confirmEditPwd.
		initContentView();
		init();
	}

	private void initContentView() {
		initTopBarLeftAndTitle(R.id.set_actionbar,"忘记密码");
		tvResend = (TextView) findViewById(R.id.tv_resend);
		editAccount = (EditText) findViewById(R.id.et_account);
		editCode = (EditText) findViewById(R.id.et_verifi_code);
		confirmEditPwd = (EditText) findViewById(R.id.et_confirm_new_pwd);
		tv_pwd_set = (TextView) findViewById(R.id.tv_pwd_set);
		tvResend.setOnClickListener(this);
		tv_pwd_set.setOnClickListener(this);
	}

	/**
	 * 初始化页面
	 */
	protected void init() {
		ct = this;
		initView();
		dialog = ProgressDialog.createDialog(ct, null, true);
	}

	/**
	 * 初始化
	 */
	private void initView() {
		second = TIME_SPAN;
		editAccount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 去掉刚输入的汉字
				if (s.length() > 1) {
					// Only the last character is tested, so typing "ab中" leaves "ab", while an
					// ideograph pasted mid-text stays. The deletion edits the Editable, which
					// calls this watcher again with the shorter text.
					if (s.subSequence(s.length() - 1, s.length()).toString().matches("[\u4e00-\u9fa5]{1}")) {
						s.delete(s.length() - 1, s.length());
					}
				} else {
					if (s.toString().matches("[\u4e00-\u9fa5]{1}")) {
						s.delete(s.length() - 1, s.length());
					}
				}
				loginName = s.toString();
			}
		});
		confirmEditPwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same filter as the account field, without keeping the value.
				if (s.length() > 1) {
					if (s.subSequence(s.length() - 1, s.length()).toString().matches("[\u4e00-\u9fa5]{1}")) {
						s.delete(s.length() - 1, s.length());
					}
				} else {
					if (s.toString().matches("[\u4e00-\u9fa5]{1}")) {
						s.delete(s.length() - 1, s.length());
					}
				}
			}
		});
	}

	/**
	 * 启动计时器
	 */
	private void startTimer() {
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on a background thread, so the update is posted to the UI thread,
				// where it changes views and second.
				ForgetPwdActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The first run comes at delay 0, so the label shows 59 at once; after 60
						// ticks second reaches 0, and the next tick resets it to 60 and cancels
						// the timer, which lets onClick resend again.
						if (second == 0) {
							second = TIME_SPAN;
							tvResend.setText("获取验证码");
							timer.cancel();
						} else {
							second--;
							tvResend.setText("重新发送(" + second + ")");
						}
					}
				});
			}
		};
		timer.schedule(task, 0L, 1000L);
	}

	/* 发送验证码 */
	private void getVerificationCode() {
		String mobile = editAccount.getText().toString();
		// Empty input sends nothing and shows nothing.
		if (!mobile.isEmpty()) {
			dialog.show();
			// The phone is URL-encoded for the query string, e.g. "+86 1" becomes "%2B86%201".
			String url= "https://app.crmserver.example/crm-web/v1/shortMessages/getIdentifyingCode?mobile=" + Uri.encode(mobile);
			OkRequest request = OkHttpManager.request(ForgetPwdActivity.this, OkHttpManager.REQUEST_TYPE.get);
			request.setUrl(url);
			request.execute(new NetCallbckListenner() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					dialog.dismiss();
					// The lockout starts only after the server accepts the request, so a failed
					// send can be retried at once.
					startTimer();
				}

				@Override
				public void onError(String errorMessage) {
					dialog.dismiss();
					ToastUtil.showToast(ForgetPwdActivity.this,errorMessage);
				}
			});
		}
	}

	/* 验证码验证 */
	private void virifiCode() {
		dialog.show();
		// One request carries the code, the phone and the new password together.
		JSONObject badyObject = new JSONObject();
		try {
			badyObject.put("code", editCode.getText().toString());
			badyObject.put("phone", editAccount.getText().toString());
			badyObject.put("pwd",confirmEditPwd.getText().toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("content-Type","application/json");
		String url="https://app.crmserver.example/crm-web/v1/customerAccounts/resetUsaer";
		OkRequest request = OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.postString);
		// setUrl and setHeaders return the request, which lets the calls chain.
		request.setUrl(url).setHeaders(headers).setContent(badyObject.toString());
		request.execute(new NetCallbckListenner() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				dialog.dismiss();
				// On success the screen closes; on error it stays open with the fields kept for a
				// retry.
				ToastUtil.showToast(ct, getResources().getString(R.string.change_pwd_ok));
				finish();
			}

			@Override
			public void onError(String errorMessage) {
				dialog.dismiss();
				ToastUtil.showToast(ct, errorMessage);
			}
		});
	}

	/**
	 * 验证新密码输入
	 */
	private boolean isCheckEditSucc() {
		boolean result = false;

		// Spaces are removed before the checks, so "abc 123" counts as 6 characters and passes;
		// the allowed range is 6 to 12 inclusive.
		String newPwdConfirm = confirmEditPwd.getText().toString().replaceAll(" ", "");
		if ("".equals(newPwdConfirm)) {
			showToast(R.string.please_confirm_new_pwd);

		} else if (newPwdConfirm.length() < 6 || newPwdConfirm.length() > 12) {
			showToast(R.string.pwd_length_limit);

		} else {
			result = true;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dialog is null only if init never ran.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.tv_resend) {

			if (TextUtils.isEmpty(loginName)) {
				showToast("请输入用户名");
			} else {
				// While a countdown runs, second is below 60, so extra taps are ignored without a
				// message.
				if (second == TIME_SPAN)
					getVerificationCode();
			}

		} else if (id == R.id.tv_pwd_set) {
			// Checks run in order and stop at the first failure: account, then code, then
			// password.
			if (TextUtils.isEmpty(loginName)) {
				showToast("请输入用户名");
			} else if("".equals(editCode.getText().toString())){
				showToast("请输入验证码");
			} else if (isCheckEditSucc()) {
				virifiCode();
			}
		}
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void showToast(int msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
