/*
 * Edits one profile field, phone or email, chosen by comparing the intent's "title" extra with the
 * R.string.info_phone and R.string.info_email texts. The header's "完成" button starts the save.
 * modifyPhone or modifyEmall posts the form to the UpdateEmpInfo address. On success it fires the
 * matching CRM staff update, returns the typed text to the caller under "data" with result code 1
 * or 2, and finishes. The CRM update is not awaited and its outcome is only logged, so the
 * caller's result does not depend on it.
 */
package com.selvono.app.other;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.HeaderView;
import com.selvono.xsimple.crm.formal.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditpeopleActivity_next extends BaseActivity {
	/**
	 * Holds the value being edited; both save paths and both CRM calls read its current text when
	 * they run.
	 */
	private EditText editle_data;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_edit_people_next);
		intview();
		
	}

	/**
	 * Builds the header and field from the intent; the "title" extra is expected to be present,
	 * since it is compared here and again on each click.
	 */
	private void intview() {
		initTopBarAll(R.id.edit_me_actionbar, getIntent().getStringExtra(
				"title"), "完成", new HeaderView.OnRightClickListenner() {
			@Override
			public void onClick() {
				// A title that matches neither string makes the click do nothing, and the screen
				// stays open.
				if (getIntent().getStringExtra("title").equals(
						getString(R.string.info_phone))) {
					//修改电话号码接口
					modifyPhone();
				} else if (getIntent().getStringExtra("title").equals(
						getString(R.string.info_email))) {
					//修改邮箱接口
					modifyEmall();
				} 
			}
		});
		editle_data =(EditText) findViewById(R.id.editle_title);
		//把原值设置到文本输入框中
		if (getIntent().getStringExtra("title")
				.equals(getString(R.string.info_phone))) {
			// Only the phone case changes the keyboard; email keeps the layout's input type.
			editle_data.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		String data=getIntent().getStringExtra("edit_data");
		// A missing "edit_data" gives an empty field; otherwise the cursor goes after the last
		// character, e.g. a 5-character value puts it at index 5.
		if(data!=null){
			editle_data.setText(data);
			editle_data.setSelection(data.length());
		}
		else{
			editle_data.setText("");
		}
		
		
		
	}
	/* 修改电话号码 */
	public final static int RESULT_CODE_PHONE = 1;

	/**
	 * Posts the intent's "id" and the typed phone as form fields. The keys come from
	 * RequestConfig.UpdateEmpInfo's toString. On success the CRM staff record gets the phone too,
	 * and the phone goes back to the profile; errors are shown.
	 */
	private void modifyPhone() {
		// 数据流
		Map<String, String> _postData = new HashMap<String, String>();
		
		// Only the id and the one changed field are sent; other profile fields are not part of
		// this request.
		_postData.put(RequestConfig.UpdateEmpInfo.id.toString(), getIntent()
				.getStringExtra("id"));// id
		_postData.put(RequestConfig.UpdateEmpInfo.phone.toString(),
				editle_data.getText().toString());
		OkRequest request = OkHttpManager.request(mContext,
				OkHttpManager.REQUEST_TYPE.post);
		request.setUrl(RequestConfig.UpdateEmpInfo.url.getValue());
		request.setParams(_postData);
		request.execute(new NetCallbckListenner() {
			@Override
			public void onResponse(org.json.JSONObject jsonObject) {
				// The CRM call reads the field and builds its body here, before finish(); the
				// result intent carries the same text for the caller.
				changePhone_crm();
				setResult(RESULT_CODE_PHONE, new android.content.Intent().putExtra("data", editle_data.getText().toString()));
				finish();
			}

			@Override
			public void onError(String errorMessage) {
				// On failure no result is set and the screen stays open, so the user can retry.
				ToastUtil.showToast(mContext, errorMessage);
			}
		});

	}

	/* 修改邮箱 */
	public final static int RESULT_CODE_EMALL = 2;

	/**
	 * Mirrors modifyPhone with the email key and result code 2, so the caller can tell which field
	 * changed from the code alone.
	 */
	private void modifyEmall() {
		// 数据流
		Map<String, String> _postData = new HashMap<String, String>();
		_postData.put(RequestConfig.UpdateEmpInfo.id.toString(), getIntent()
				.getStringExtra("id"));// id
		_postData.put(RequestConfig.UpdateEmpInfo.email.toString(),
				editle_data.getText().toString());// 邮箱

		OkRequest request = OkHttpManager.request(mContext,
				OkHttpManager.REQUEST_TYPE.post);
		request.setUrl(RequestConfig.UpdateEmpInfo.url.getValue());
		request.setParams(_postData);
		request.execute(new NetCallbckListenner() {
			@Override
			public void onResponse(org.json.JSONObject jsonObject) {
				changeEmail_crm();
				setResult(RESULT_CODE_EMALL, new android.content.Intent().putExtra("data", editle_data.getText().toString()));
				finish();
			}

			@Override
			public void onError(String errorMessage) {
				ToastUtil.showToast(mContext, errorMessage);
			}
		});

	}
	//修改手机号码crm接口
		public void changePhone_crm() {
			// The CRM staff record takes a JSON body rather than form fields; if put throws, the
			// exception is only printed and an empty object is sent.
			JSONObject badyObject = new JSONObject();
			try {
				badyObject.put("mobile", editle_data.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("content-Type", "application/json");
			// The staff record to update comes from AppContext's CRM id, not from the intent's
			// "id" extra that the first request uses.
			String url = "https://app.crmserver.example/crm-web/v1/staffs/"+AppContext.getInstance().getUserCRM_id();
			OkRequest request = OkHttpManager.request(mContext,
					OkHttpManager.REQUEST_TYPE.postString);
			request.setUrl(url);
			request.setHeaders(headers);
			request.setContent(badyObject.toString());
			request.execute(new NetCallbckListenner() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					// Logged only; neither outcome reaches the user or changes the result already
					// handed back.
					Log.e("修改手机_crm", jsonObject.toString());
				}

				@Override
				public void onError(String errorMessage) {
					Log.e("修改手机号_crm", errorMessage);
				}
			});

		}
		
//修改邮箱crm接口
		public void changeEmail_crm() {
			// Same call as changePhone_crm, with an "email" property instead of "mobile".
			JSONObject badyObject = new JSONObject();
			try {
				badyObject.put("email", editle_data.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("content-Type", "application/json");
			String url = "https://app.crmserver.example/crm-web/v1/staffs/"+AppContext.getInstance().getUserCRM_id();
			OkRequest request = OkHttpManager.request(mContext,
					OkHttpManager.REQUEST_TYPE.postString);
			request.setUrl(url);
			request.setHeaders(headers);
			request.setContent(badyObject.toString());
			request.execute(new NetCallbckListenner() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					Log.e("修改手机_crm", jsonObject.toString());
				}

				@Override
				public void onError(String errorMessage) {
					Log.e("修改手机号_crm", errorMessage);
				}
			});

		}
}
