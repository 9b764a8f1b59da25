/*
 * Lets a trial user pick a role and signs in as the matching demo account. Each row opens
 * LoginActivity with a fixed user name, password and "isauto" set to true, sliding in from the
 * right. The two handlers differ only in the user name.
 */
package com.selvono.app.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.selvono.app.login.view.LoginActivity;
import com.selvono.xsimple.crm.formal.R;

public class ExperienceActivity_chose extends BaseActivity{

	private RelativeLayout chose_market;
	private RelativeLayout chose_manage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_experience_chose);
		String title=getResources().getString(R.string.select_status);
		initTopBarLeftAndTitle(R.id.experience_actionbar_chose,title);
		
		chose_market = (RelativeLayout) findViewById(R.id.chose_market);
		chose_manage = (RelativeLayout) findViewById(R.id.chose_manage);
		
		chose_market.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This screen is not finished, so Back from the login screen returns to the role
				// choice.
				Intent intent = new Intent();
				intent.putExtra("UserName","demo_market");
				intent.putExtra("UserPwd", "DEMO_PASSWORD_PLACEHOLDER");
				intent.putExtra("isauto", true);
				intent.setClass(ExperienceActivity_chose.this, LoginActivity.class);
				startActivity(intent);
				// Called right after startActivity so that it applies to this transition.
				overridePendingTransition(R.anim.activity_right_in,R.anim.activity_right_out);
			}
		});
		
		chose_manage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("UserName","demo_manager");
				intent.putExtra("UserPwd", "DEMO_PASSWORD_PLACEHOLDER");
				intent.putExtra("isauto", true);
				intent.setClass(ExperienceActivity_chose.this, LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_right_in,R.anim.activity_right_out);
			}
		});
		
		
	}

	
	
}
