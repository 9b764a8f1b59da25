/*
 * Opens the SQLite file that holds reminder events and brings its one table to the current schema.
 * Creation runs the upgrade path from version zero, so a fresh database takes the same steps as an
 * old one: create the table without an id column, then add that column.
 */
package com.selvono.remind;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * @description 提醒数据库操作类
 */
public class RemindOpenHelper extends SQLiteOpenHelper
{
	public final static String REMIND_ADD_COLUMN_ID = "alter table [remind_event] add column [id] varchar";
	/**
	 * @Fields CREATE_REMIND_EVENT 创建提醒事件表
	 */
	public final static String CREATE_REMIND_EVENT = "create table if not exists remind_event (alarmTime, description, note);";

	/**
	 * @Fields DATABASE_VERSION 数据库版本
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * @methodsName RemindOpenHelper
	 * @description 构造函数
	 */
	public RemindOpenHelper(Context context)
	{
		super(context, "remind.db", null, DATABASE_VERSION);
	}

	/**
	 * @methodsName onCreate
	 * @description 创建数据库表
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		this.onUpgrade(db, 0, DATABASE_VERSION);
	}

	/**
	 * @methodsName onUpgrade
	 * @description 升级数据库表
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Each pass bumps the version first and then applies that step. From 0 to 2 it runs step 1
		// (create) and step 2 (add id), then a pass at 3 that matches no case and ends the loop.
		int version = oldVersion;
		while (version <= newVersion)
		{
			switch (++version)
			{
			case 1:
				createTable(db);
				break;
			case 2:
				db.execSQL(REMIND_ADD_COLUMN_ID);
				break;
			}
		}
	}

	/**
	 * @methodsName createTable
	 * @description 创建提醒表
	 */
	private void createTable(SQLiteDatabase db)
	{
		db.execSQL(CREATE_REMIND_EVENT);
	}
}
