/*
 * Shows one modal dialog chosen by the "uri" extra and closes the activity when it is dismissed.
 * "upgrade_0" and "upgrade_1" go to Util.showUpdateDialog with 0 or 1. "dwline", "clearClient" and
 * "clearDevice" show a logout dialog whose OK exits the app; for "clearDevice" it first starts a
 * thread that closes the database and clears cached files. Any other value, including a missing
 * extra, shows a plain OK dialog with the given title and message.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.selvono.data.db.DbOpenHelper;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.AppManager;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;
import com.selvono.widget.DialogTips;

@SuppressLint("NewApi")
public class AlertDialogActivity extends BaseActivity {

	private Context mContext;
	private String uri, title,message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		uri = this.getIntent().getStringExtra("uri");
		title = this.getIntent().getStringExtra("title");
		message = this.getIntent().getStringExtra("message");
		// The constant is the receiver of equals, so a null "uri" extra skips every named case and
		// reaches the generic branch.
		if ("upgrade_0".equals(uri)) {
			Util.showUpdateDialog(mContext, uri, message, title, 0, true);

		} else if ("upgrade_1".equals(uri)) {
			Util.showUpdateDialog(mContext, uri, message, title, 1, true);
		} else if ("dwline".equals(uri)||"clearClient".equals(uri)||"clearDevice".equals(uri)) {
			showLogOutDialog(title,message, new DialogTips.onDialogOkListenner() {

				@Override
				public void onClick() {
					finish();
					if ("clearDevice".equals(uri)) {
						// Database close and cache deletion run off the UI thread; AppExit below
						// is called right away without waiting for this thread.
						new Thread() {
							public void run() {
								DbOpenHelper.getInstance(mContext).closeDB();
								FilePathUtils.deleteAllCacel();
							};
						}.start();
					}
					AppManager.getAppManager().AppExit(mContext, true);
				}
			});
			// Sent as soon as the logout dialog is shown, before the user taps OK.
			sendBroadcast(new Intent(PubConstant.CLEAR_LOGIN_PWD));
		} else {
			// With neither a title nor a message there is nothing to show, so the activity closes
			// at once.
			if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
				finish();
				return;
			}

			DialogTips dialog = new DialogTips(this);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setOkListenner(this.getString(android.R.string.ok),
					new DialogTips.onDialogOkListenner() {

						@Override
						public void onClick() {
							finish();
						}
					});
			// Outside taps and cancel are disabled, so OK or the back key are the only ways to
			// leave.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	private void showLogOutDialog(String title,String message, DialogTips.onDialogOkListenner l) {
		DialogTips dialog = new DialogTips(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setOkListenner(this.getString(android.R.string.ok), l);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// Returning true consumes every key event; only back has an effect, which is to finish.
		return true;
	}

}
