/*
 * A feedback form: four checkboxes each rebuild the content field from the labels that are
 * checked. Submit requires both content and phone to be non-empty, then posts them as a JSON
 * string. On success the user confirms a dialog and the screen closes; on error a dialog appears
 * and the screen stays open.
 */
package com.selvono.app.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.AppContext;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.xsimple.crm.formal.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @describe 意见反馈
 */
public class OpinionFeedbackActivity extends BaseActivity implements View.OnClickListener {

	private Context mContext;
	private EditText customerContent, customerContent_tel;
	private Button customerSubmit;
	private CheckBox item_one, item_two, item_three, item_four;
	private TextView text_one, text_two, text_three, text_four;
	private Map<String, String> textmap = new HashMap<>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pan mode shifts the window so the focused field stays visible above the soft keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_opinion_feedback);
		mContext = this;
		item_one = (CheckBox) findViewById(R.id.item_one);
		text_one = (TextView) findViewById(R.id.text_one);
		// All four listeners recompute the whole text, so labels appear in item order, not in the
		// order they were tapped.
		item_one.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				setedit();
			}
		});
		item_two = (CheckBox) findViewById(R.id.item_two);
		text_two = (TextView) findViewById(R.id.text_two);
		item_two.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				setedit();
			}
		});
		item_three = (CheckBox) findViewById(R.id.item_three);
		text_three = (TextView) findViewById(R.id.text_three);
		item_three.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				setedit();
			}
		});
		item_four = (CheckBox) findViewById(R.id.item_four);
		text_four = (TextView) findViewById(R.id.text_four);
		item_four.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				setedit();
			}
		});
		// Runs after the listeners are attached. They fire only on a user change, by which time
		// customerContent is set.
		initView();
	}

	private void initView() {
		initTopBarLeftAndTitle(R.id.opinion_actionbar,mContext.getResources().getString(R.string.setting_func_title06_crm));
		customerContent = (EditText) findViewById(R.id.customerContent);
		customerContent_tel = (EditText) findViewById(R.id.customerContent_tel);
		customerSubmit = (Button) findViewById(R.id.customerSubmit);
		customerSubmit.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.customerSubmit:
				// Content is checked first, so with both fields empty only the content prompt is
				// shown.
				if (customerContent.getText().toString().equals("")){
					Toast.makeText(mContext,mContext.getResources().getString(R.string.feed_back_content),Toast.LENGTH_SHORT).show();
				}else if (customerContent_tel.getText().toString().equals("")){
					Toast.makeText(mContext,mContext.getResources().getString(R.string.feed_back_phone),Toast.LENGTH_SHORT).show();
				}else
				if (!customerContent_tel.getText().toString().equals("")&&!customerContent_tel.getText().toString().equals("")) {
					saveCustomerContent();
				}

				break;
			default:
				break;
		}
	}



	/**
	 * The JSON goes to the server as one form parameter named jsonparm.
	 */
	public void saveCustomerContent() {
		Map<String,String> postData = new HashMap<String,String>();
		JSONObject jsonObject = new JSONObject();
		try {


			jsonObject.put("appId","YOUR_APP_ID");
			jsonObject.put("fromSys", "android");
			// linkPerop holds the user name from AppContext; phone and content come from the two
			// fields.
			jsonObject.put("linkPerop",AppContext.getInstance().getUserName());
			jsonObject.put("phone",customerContent_tel.getText().toString());
			jsonObject.put("content",customerContent.getText().toString());
			jsonObject.put("packageName",mContext.getPackageName());
			postData.put("jsonparm", jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		final String url = "https://feedback.example/mxm//api/v1/feedback";
		OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.post).setParams(postData).setUrl(url)
				.execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// Confirming the success dialog finishes the activity.
						showAlertDialog(mContext.getResources().getString(R.string.submit_success),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										finish();
									}
								});
					}

					@Override
					public void onError(String errorMessage) {
						// A null listener means OK only closes the dialog, so the typed content
						// stays for another try.
						showAlertDialog(mContext.getResources().getString(R.string.submit_error),null);
					}
				});


	}

	private void showAlertDialog(String message,
								 DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.exit_prompt_title));
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.create().show();
	}

	/**
	 * Overwrites anything typed with the checked labels, each followed by a comma. With items one
	 * and three checked, labels "A" and "C" give "A,C,"; with none checked the field becomes
	 * empty. The cursor is then moved to the end of the text.
	 */
	private void setedit() {
		String r = "";
		if (item_one.isChecked()) {
			r +=text_one.getText()+",";
		}
		if (item_two.isChecked()) {
			r += text_two.getText()+",";
		}
		if (item_three.isChecked()) {
			r += text_three.getText()+",";
		}
		if (item_four.isChecked()) {
			r += text_four.getText()+",";
		}
		customerContent.setText(r);
		customerContent.setSelection(customerContent.getText().length());
	}

}
