/*
 * Polls once a minute for reminders due in the current minute, posts a notification for each, then
 * deletes it from the database. Each start command schedules a new timer task tagged with the
 * incremented count. Only the task whose tag equals the current count does any work. That task
 * passes a message to a Handler, which runs the query and the notifications. The count is shared
 * between these parts under the service instance's lock.
 */
package com.selvono.remind;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selvono.msgsynclibrary.R;
import com.selvono.remind.entity.RemindEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @description 提醒服务类(主要为定时器的监听,到指定时间提醒用户)
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class RemindService extends Service
{
	// Tag of the newest task, read and written only while holding the service lock.
	private int count = 0;// 定时器刷新次数(多次刷新时防止定时器多次被开启)
	private long period = 60L * 1000;// 轮询间隔时间
	private Timer timer;// 定时器

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind, so the service runs only through start
		// requests.
		return null;
	}

	@Override
	public void onCreate()
	{
		Log.i("RemindService", "onCreate");
		super.onCreate();
		// Daemon timer thread that serves every task scheduled by later start commands until
		// onDestroy cancels it.
		timer = new Timer(true);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.i("RemindService", "onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i("RemindService", "onStartCommand");
		synchronized (this)
		{
			count++;
			Log.e("count", count + "");
			// Every start schedules another task, first run after 3 s, then every 60 s at a fixed
			// rate, so the runs don't drift later and skip a minute; older tasks see a larger count
			// and cancel themselves.
			timer.scheduleAtFixedRate(new RemindTask(count), 3 * 1000, period);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		Log.i("RemindService", "onDestroy");
		// Cancelling the timer drops every scheduled task, including the live one, so polling
		// stops with the service.
		timer.cancel();
		super.onDestroy();
	}

	public Context getContext()
	{
		return this;
	}

	class RemindTask extends TimerTask
	{
		/**
		 * @Fields remindId 定时器执行次数(由于定时器执行过快会导致多次启动提醒的现象)
		 */
		private int remindId;

		public RemindTask(int remindId)
		{
			super();
			this.remindId = remindId;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public void run()
		{
			synchronized (RemindService.this)
			{
				// Example: after three starts count is 3, so tasks tagged 1 and 2 cancel on their
				// next run and only task 3 keeps polling.
				if (remindId != count)
				{// 定时器多次触发时取消当前次数的定时器(仅保留最后一次的定时器监听)
					cancel();
					return;
				}
				handler.sendEmptyMessage(-1);// 提示
			}
		}
	}

	// Created with the no-argument constructor, it runs on the looper of the thread that builds
	// the service.
	Handler handler = new Handler()
	{

		@SuppressLint("SimpleDateFormat")
		@Override
		public void handleMessage(Message msg)
		{

			// Formats the current time to minute precision and drops the seconds, so the query
			// finds only events stored in this same format for this exact minute.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String curTime = sdf.format(new Date());
			List<RemindEvent> events = RemindUtil.getRemindEvents(getContext(), curTime);
			if (events == null || events.size() == 0)
			{
				return;
			}
			for (RemindEvent remind : events)
			{
				if (remind == null || remind.getAlarmTime() == null)
				{// 提醒信息为空(仅容错处理)
					continue;
				}
				Intent notifyIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The request code follows notifyId, so each notification gets its own
				// PendingIntent.
				PendingIntent pendingIntent = PendingIntent.getActivity(RemindService.this, notifyId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				/* 获取通知栏标题内容 */
				String title = getString(R.string.app_name);
				/* 获取通知栏内容 */
				String content = remind.getDescription();
				/* Notification消息通知 */
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ad);
				NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(RemindService.this, "remind").setContentTitle(title).setContentText(content).setContentIntent(pendingIntent).setTicker(title + ":" + content).setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT).setAutoCancel(true).setOngoing(false).setDefaults(Notification.DEFAULT_ALL).setLargeIcon(bmp)
						.setSmallIcon(R.drawable.ic_ad);// 設置小圖示

				Notification notification = notifyBuilder.build();
				// 获取通知栏管理器
				NotificationManager manager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
				// From Android O a notification must name an existing channel, so the remind
				// channel is created before each notify. Creating it again with the same id only
				// updates it.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) manager.createNotificationChannel(new android.app.NotificationChannel("remind", title, NotificationManager.IMPORTANCE_DEFAULT));
				/*
				 * notify的id如果每次都是一样，那么发送的通知会在当前显示的通知更新，而不是发送一个新通知，
				 * 所以每次通知后id累加
				 */
				manager.notify(notifyId++, notification);

				// 删除提醒
				RemindUtil.delAlarm(null, getContext(), remind.getId());
			}

		}
	};

	private int notifyId = 0;// 通知消息多次通知时id累积
}
