/*
 * Handles broadcasts only while the user is logged in. The "USER_LOGOUT" preference defaults to
 * true, so nothing happens until it is stored as false. On a connectivity change it passes the
 * active network's description to UserCollection.netstate. Other actions are ignored.
 */
package com.selvono.msgsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selvono.msgsync.util.UserCollection;

public class KeepServiceAliveReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = context.getSharedPreferences("msgSyncCenter", Context.MODE_PRIVATE);
		boolean logout = sp.getBoolean("USER_LOGOUT", true);
		if (logout) {
			return;
		}
		
		String actionString = intent.getAction();

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(actionString)) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			// When no network is active, "error" is reported instead.
			UserCollection.netstate(context, info == null ? "error" : info.toString());
		}
	}
}
