package com.selvono.app.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvono.AppContext;
import com.selvono.data.PreferenceUtils;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.PubConstant;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's end of the message centre. A push (PubConstant.PUSH_MSG with extras type and data, as
 * MsgSyncCenter.handlePushMsg sends it) is shown by AlertDialogActivity, its uri, title and
 * message taken from the data (an MQTT push's "msg" text, when it is no JSON object, is the
 * message); the same action without data fetches the queued messages of its type and shows each
 * new one's msgContent. A forced log-out (PubConstant.CLEAR_LOGIN_PWD) drops the saved password.
 */
public class PushMsgReceiver extends BroadcastReceiver {

	/** The message centre's forced offline: the log-out dialog. */
	public static final MsgSyncCenter.DwlineListener DWLINE = new MsgSyncCenter.DwlineListener() {
		@Override
		public void dwline() {
			Context ct = AppContext.getInstance();
			show(ct, "dwline", ct.getString(R.string.msg_dwline_title), ct.getString(R.string.msg_dwline_message));
		}
	};

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (PubConstant.CLEAR_LOGIN_PWD.equals(intent.getAction())) {
			PreferenceUtils.getInstance().remove("save_pwd");
			return;
		}
		String data = intent.getStringExtra("data");
		if (data == null) {
			MsgSyncCenter.getInstance(context.getApplicationContext()).startGetMsg(intent.getStringExtra("type"),
					new MsgSyncCenter.GetMsgCallback() {
						@Override
						public void newMsg(JSONArray msgs) {
							for (int i = 0; i < msgs.length(); i++) {
								show(context, msgs.optJSONObject(i).optJSONObject("msgContent"));
							}
						}

						@Override
						public void err(JSONObject t) {
						}
					});
			return;
		}
		try {
			JSONObject json = new JSONObject(data);
			String msg = json.optString("msg", null);
			if (msg != null) {
				try {
					json = new JSONObject(msg);
				} catch (JSONException e) {
					json = new JSONObject().put("message", msg);
				}
			}
			show(context, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void show(Context context, JSONObject json) {
		show(context, json.optString("uri"), json.optString("title"), json.optString("message"));
	}

	private static void show(Context context, String uri, String title, String message) {
		Intent it = new Intent(context, AlertDialogActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.putExtra("uri", uri);
		it.putExtra("title", title);
		it.putExtra("message", message);
		context.startActivity(it);
	}
}
