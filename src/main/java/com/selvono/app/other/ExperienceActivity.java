/*
 * Lets a trial user register by phone. The send button checks the number, starts a 60-second
 * lockout and asks the server for a code; the next button posts the number with the typed code. A
 * successful registration opens ExperienceActivity_chose without finishing this screen. TimeCount
 * drives the send button's look during the lockout and is cancelled in onDestroy.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.crm.formal.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ExperienceActivity extends BaseActivity{

	private Button checking;
	private Button next_button;
	/**
	 * Created once in onCreate; while it runs the send button is unclickable.
	 */
	private TimeCount time;
	private Context mContext;
	private EditText phone_number;
	private EditText auth_code;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_experience);
		mContext = this;
		 // 60000 ms in total with a tick every 1000 ms gives the button its once-per-second
		 // countdown.
		 time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
		String title=getResources().getString(R.string.taste_test);
		initTopBarLeftAndTitle(R.id.experience_actionbar,title);
		
		auth_code = (EditText) findViewById(R.id.auth_code);
		phone_number = (EditText) findViewById(R.id.phone_number);
		checking = (Button) findViewById(R.id.send_msg_ex);
		next_button = (Button) findViewById(R.id.next_button);
		
		checking.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Appending "" turns the Editable into a String for the empty check.
				if("".equals(phone_number.getText()+""))
				{
					ToastUtil.showToast(ct, ct.getResources().getString(R.string.phone_not_null));
				}
				else if(phone_number.getText().length()==11)
				{
					// The lockout starts before the request, so it runs even if sending the code
					// fails.
					time.start();
					getVerificationCode( phone_number.getText().toString());
				}
				else
				{
					ToastUtil.showToast(ct, ct.getResources().getString(R.string.phone_is_error));
				}
			}
		});
		
		
		
		next_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Either field being empty blocks the request; the code's format is left to the
				// server.
				if("".equals(phone_number.getText()+"")||"".equals(auth_code.getText()+""))
				{
					ToastUtil.showToast(ct, ct.getResources().getString(R.string.phone_or_code_not_null));
				}
				else
				{
					register(phone_number.getText().toString(),auth_code.getText().toString());
				}
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops pending ticks so onTick and onFinish don't update the button after the activity is
		// gone.
		time.cancel();
	}
	//填完手机&验证码 跳转
	protected void register(String phone_number, String valid) {
		Map<String, String> _postData = new HashMap<String, String>();
		_postData.put("mobile", phone_number);
		_postData.put("valid", valid);
		String url= "https://app.crmserver.example/mxm//api/system/user/crm/register";
		OkRequest request = OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.post);
		request.setUrl(url);
		request.setParams(_postData);
		request.execute(new NetCallbckListenner() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				ToastUtil.showToast(ct, ct.getResources().getString(R.string.code_success));
				// This screen stays on the back stack, so Back returns to the phone form.
				Intent intent=new Intent(ExperienceActivity.this, ExperienceActivity_chose.class);
				startActivity(intent);
			}

			@Override
			public void onError(String errorMessage) {
				ToastUtil.showToast(ct, ct.getResources().getString(R.string.code_error));	
			}
		});
		
	}

	//获取验证码
	protected void getVerificationCode(String phone_number) {
		Map<String, String> _postData = new HashMap<String, String>();
		_postData.put("mobile", phone_number);
		String url= "https://app.crmserver.example/mxm//api/system/user/crm/valid";
		OkRequest request = OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.post);
		request.setUrl(url);
		request.setParams(_postData);
		request.execute(new NetCallbckListenner() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				ToastUtil.showToast(ct, ct.getResources().getString(R.string.code_get_success));

			}

			@Override
			public void onError(String errorMessage) {
				ToastUtil.showToast(ct, ct.getResources().getString(R.string.code_get_error));
			}
		});
		
		
	}

	/**
	 * Drives the send button: each tick disables it and shows the seconds left, and finishing
	 * restores the red style and makes it clickable again.
	 */
	@SuppressLint("NewApi")
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			checking.setTextColor(Color.parseColor("#d33233"));
			checking.setBackground(getResources().getDrawable(R.drawable.btn_login_yanzheng));
			checking.setText(ct.getResources().getString(R.string.check_again));
			checking.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			checking.setClickable(false);
			checking.setTextColor(Color.parseColor("#777777"));
			checking.setBackground(getResources().getDrawable(R.drawable.btn_login_yanzheng02));
			// Whole seconds left come from integer division, e.g. 42500 ms shows "42S " followed
			// by the send-again text.
			checking.setText((millisUntilFinished / 1000) + "S "+ct.getResources().getString(R.string.send_again));
		}
	}

}
