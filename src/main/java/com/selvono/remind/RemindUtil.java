/*
 * Reads and writes the remind_event table through RemindOpenHelper. It adds events keyed by id,
 * fetches the events due at a given minute string, and deletes single, expired or all events. Most
 * methods open their own database and close it before they return. Times use the "yyyy-MM-dd
 * HH:mm" format, compared as strings for lookup and parsed for the expiry check.
 */
package com.selvono.remind;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selvono.remind.entity.RemindEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RemindUtil
{
	/**
	 * @methodsName getRemindEvents
	 * @description 获取定时提醒事件集合
	 */
	public static List<RemindEvent> getRemindEvents(Context context, String alarmTime)
	{
		List<RemindEvent> events = new ArrayList<RemindEvent>();
		SQLiteDatabase db = new RemindOpenHelper(context).getReadableDatabase();
		String sql = "select alarmTime, description, id from remind_event where alarmTime = ? ;";
		// Matches alarmTime by exact string equality, so the caller must pass the same format the
		// events were stored in.
		Cursor cursor = db.rawQuery(sql, new String[] { alarmTime });

		events.clear();// 清除缓存
		while (cursor.moveToNext())
		{
			RemindEvent event = new RemindEvent();
			event.setId(cursor.getString(cursor.getColumnIndex("id")));
			event.setAlarmTime(cursor.getString(cursor.getColumnIndex("alarmTime")));
			event.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			// Skips an event the list already contains, as judged by RemindEvent's equals.
			if (!events.contains(event))
			{// 避免重复添加
				events.add(event);
			}
		}
		cursor.close();
		db.close();
		return events;
	}

	/**
	 * @methodsName clearExpireRemindEvent
	 * @description 清除过期的提醒事件
	 */
	public static void clearExpireRemindEvent(Context context)
	{
		boolean hasEventWithoutId = false;// 存在无id的提醒
		List<String> idLists = new ArrayList<String>();// 过期提醒的id
		idLists.clear();// 缓存先清空
		String id = "";

		// 获取数据库
		SQLiteDatabase db = new RemindOpenHelper(context).getReadableDatabase();
		String sql = "select * from remind_event";
		Cursor cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext())
		{
			id = cursor.getString(cursor.getColumnIndex("id"));
			String alarmTime = cursor.getString(cursor.getColumnIndex("alarmTime"));
			// Rows with an empty id are not checked for expiry; they are only flagged for the bulk
			// delete of NULL ids below.
			if (TextUtils.isEmpty(id))
			{
				hasEventWithoutId = true;
				continue;
			}
			if (isExpire(alarmTime))
			{
				// Collects each expired id once, even if several rows share it.
				if (!idLists.contains(id))
				{
					idLists.add(id);
				}
			}
		}

		if (hasEventWithoutId)
		{// 移除无id的提醒信息
			db.execSQL("delete from remind_event where id is NULL");
		}

		if (idLists != null)
		{
			// With no expired ids the else branch builds an empty buffer and runs no delete.
			if (idLists.size() == 1)
			{// 移除单个过期提醒
				db.execSQL("delete from remind_event where id = ?", new Object[] { idLists.get(0) });
			}
			else
			{// 移除多个过期提醒
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < idLists.size(); i++)
				{
					buffer.append("?,");
				}
				if (buffer != null && buffer.length() > 0)
				{
					// Example: three ids give "?,?,?," and trimming the last comma leaves "?,?,?",
					// one placeholder for each bound id.
					String ids = buffer.substring(0, buffer.length() - 1);
					db.execSQL("delete from remind_event where id in (" + ids + ")", idLists.toArray());
				}
			}
		}

		cursor.close();
		db.close();
	}

	/**
	 * @methodsName isExpire
	 * @description 判断是否是过期日期
	 */
	public static boolean isExpire(String alarmTime)
	{
		try
		{
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// A parse failure is caught and yields false, so an unreadable time is never treated
			// as expired.
			Date alamDate = sdf.parse(alarmTime);
			// The parsed time is the start of its minute, so an event for the current minute
			// already counts as expired once that minute has begun.
			if (date.getTime() > alamDate.getTime())
			{// 过期时间
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * @methodsName delAlarm
	 * @description 删除提醒(默认表现为日程提醒后)
	 */
	public static void delAlarm(SQLiteDatabase db, Context context, String id)
	{
		// Callers may pass null and let the method open the database from context; it is closed
		// again at the end.
		boolean opened = db == null;
		if (db == null)
		{
			db = new RemindOpenHelper(context).getReadableDatabase();
		}
		// An empty or null id deletes every row whose id is NULL, not one single event.
		if (TextUtils.isEmpty(id))
		{// 删除无id的提醒数据
			db.execSQL("delete from remind_event where id is NULL");
		}
		else
		{
			db.execSQL("delete from remind_event where id = ?", new Object[] { id });// 删除日程提醒数据
		}
		if (opened)
		{
			db.close();
		}
	}

	/**
	 * @methodsName clearAllRemindEvent
	 * @description 清除所有提醒事件
	 */
	public static void clearAllRemindEvent(Context context)
	{
		SQLiteDatabase db = new RemindOpenHelper(context).getReadableDatabase();
		db.execSQL("delete from remind_event;");
		db.close();
	}

	/**
	 * @methodsName addRemindEvents
	 * @description 添加提醒事件
	 */
	public static void addRemindEvents(Context context, ArrayList<RemindEvent> datas)
	{
		// A null list is ignored, and each event opens and closes the database on its own.
		if (datas != null)
		{
			for (int i = 0; i < datas.size(); i++)
				addRemindEvent(context, datas.get(i));
		}
	}

	/**
	 * @methodsName addRemindEvent
	 * @description 添加单个提醒事件
	 */
	public static void addRemindEvent(Context context, RemindEvent event)
	{
		String id = event.getId();
		// Events without an id are dropped without being stored.
		if (!TextUtils.isEmpty(id))
		{
			SQLiteDatabase db = new RemindOpenHelper(context).getReadableDatabase();
			// 删除同id的旧数据
			db.execSQL("delete from remind_event where id = ?", new Object[] { event.getId() });
			// Deleting first and then inserting leaves one row per id, so adding an id again
			// replaces its time and description.
			String sql = "insert into remind_event (alarmTime, description, id) values (?,?,?);";
			db.execSQL(sql, new String[] { event.getAlarmTime(), event.getDescription(), event.getId() });
			db.close();
		}
	}
}
