/*
 * Shows support contact details on the feedback screen and lets the user act on them. onCreate
 * binds the views and then sends one GET request to the OpinionSys URL. The response's detail
 * object fills the phone and email text views, with fixed fallbacks when a field is empty.
 * Clicking either row reads back whatever text is currently shown, so it works only once that text
 * is non-empty.
 */
package com.selvono.app.other;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.RequestConfig;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class OpinionOneActivity extends BaseActivity implements View.OnClickListener {
    private TextView servicePhone, serviceEmail;
    private RelativeLayout goPhone, goEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opinion_one);
        initView();
        // Must run after initView, because the response callback writes into servicePhone and
        // serviceEmail.
        getOpinionMsg();
    }

    private void initView() {
        initTopBarLeftAndTitle(R.id.opinion_actionbar, getString(R.string.setting_func_title04));

        servicePhone = (TextView) findViewById(R.id.servicePhone);
        serviceEmail = (TextView) findViewById(R.id.serverEmail);
        goPhone = (RelativeLayout) findViewById(R.id.goPhone);
        goEmail = (RelativeLayout) findViewById(R.id.goEmail);

        goPhone.setOnClickListener(this);
        goEmail.setOnClickListener(this);
    }

    private void getOpinionMsg() {
        String url = RequestConfig.OpinionSys.url.getValue();
        // setShowLoading(true) has the request helper show a loading indicator while the request
        // runs; a failure arrives in onError as a message string, which is shown as a toast.
        OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get).setUrl(url).setShowLoading(true).execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // getJSONObject and getString throw JSONException when a key is absent, so a
                    // missing detail, telNum or email leaves both views unchanged, even if the
                    // other field was present; only an empty string triggers the fallback.
                    JSONObject detail = jsonObject.getJSONObject("detail");
                    String telNum = detail.getString("telNum");
                    if (TextUtils.isEmpty(telNum)) {
                        telNum = "0755-0000000";
                    }
                    String email = detail.getString("email");
                    if (TextUtils.isEmpty(email)) {
                        email = "support@mail.example";
                    }
                    servicePhone.setText(telNum);
                    serviceEmail.setText(email);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
                ToastUtil.showToast(OpinionOneActivity.this, errorMessage);
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.goPhone) {
            // Uses the displayed text rather than a stored field, so the number is whatever the
            // response or the fallback put there; ACTION_DIAL opens the dialer with the number
            // filled in but does not place the call.
            String tel = servicePhone.getText().toString().trim();
            if (!TextUtils.isEmpty(tel)) {
                Intent phoneIntent = new Intent(
                        Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
                startActivity(phoneIntent);
            }

        } else if (v.getId() == R.id.goEmail) {
            String email = serviceEmail.getText().toString().trim();
            if (!TextUtils.isEmpty(email)) {
                Uri uri = Uri.parse("mailto:" + email);
                // ACTION_SENDTO with a mailto: URI limits handlers to apps that accept that
                // scheme; the subject comes from a string resource, the body starts empty, and the
                // chooser uses R.string.select_mail_app as its title.
                Intent emai_Intent = new Intent(Intent.ACTION_SENDTO, uri);
                emai_Intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.setting_func_title05));
                emai_Intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(emai_Intent, getResources().getString(R.string.select_mail_app)));
            }
        }
    }

    @SuppressWarnings("unused")
    private void allService() {

    }
}
