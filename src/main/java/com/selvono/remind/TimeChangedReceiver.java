/*
 * Starts the reminder service on each broadcast it receives; the service then schedules a fresh
 * polling task and retires any older one.
 */
package com.selvono.remind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * @description 系统时间改变监听(监听系统时间的改变,主动启动提醒服务开始定时器轮询)
 */
public class TimeChangedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent service = new Intent(context, RemindService.class);
		context.startService(service);
	}
}
