/*
 * Defines the local chat database schema and migrates it through SQLiteOpenHelper's version
 * callbacks. A new database goes through the same path as an upgrade from version 0: every table
 * is rebuilt, then each numbered step up to DB_VERSION is applied. getInstance hands out one
 * shared helper, created from the first Context it is given.
 */
package com.selvono.app.login.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImSQLiteOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes onUpgrade run on existing databases, and each new value needs a matching
	 * case in the upgrade loop.
	 */
	private static final int DB_VERSION = 2;
	private static String DB_NAME = "im.db";
	private static ImSQLiteOpenHelper mInstance;
	
	public static ImSQLiteOpenHelper getInstance(Context context){
		if (mInstance==null) {
			mInstance = new ImSQLiteOpenHelper(context);
		}
		return mInstance;
	}
	
	public ImSQLiteOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Passing 0 as the old version sends a new database through the full rebuild and then
		// every step, so the schema is written in one place only.
		onUpgrade(db, 0, DB_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 版本1及以下：重建全部表
		if (oldVersion <= 1) {
			db.execSQL("DROP TABLE IF EXISTS [im_msg_his];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_msg_his] ([json] NVARCHAR, [cur_user] NVARCHAR, [local_id] NVARCHAR, [server_id] INTEGER, [tagert_id] NVARCHAR, [send_flag] INTEGER, [sender_id] NVARCHAR, [time] INTEGER, [content] NVARCHAR, [send_status] INTEGER,[readFlag] INTEGER,[unReadCount] INTEGER,[his_flag] INTEGER, [file_id] INTEGER, [txt_content] NVARCHAR);");
			db.execSQL("DROP TABLE IF EXISTS [im_notice];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_notice] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [cur_user] NVARCHAR, [notice_id] NVARCHAR, [type] INTEGER, [msg_count] INTEGER, [time] INTEGER, [content] NVARCHAR, [top_weight] INTEGER, [draft] NVARCHAR, [sender] NVARCHAR);");
			db.execSQL("DROP TABLE IF EXISTS [im_user];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_user] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [user_id] NVARCHAR, [type] INTEGER, [name] NVARCHAR, [img] NVARCHAR, [phone] NVARCHAR, [tel] NVARCHAR, [mail] NVARCHAR, [can_chat] INTEGER);");
			db.execSQL("DROP TABLE IF EXISTS [im_contact];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_contact] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [cur_user] NVARCHAR, [contact_id] NVARCHAR);");
			db.execSQL("DROP TABLE IF EXISTS [im_group];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_group] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [cur_user] NVARCHAR, [id] NVARCHAR, [name] NVARCHAR, [creater] NVARCHAR);");
			db.execSQL("DROP TABLE IF EXISTS [im_file_transfer];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_file_transfer] ([row_id] INTEGER NOT NULL PRIMARY KEY, [type] INTEGER, [path] NVARCHAR, [tmp_name] NVARCHAR, [pos] INTEGER, [size] INTEGER, [sha] NVARCHAR);");
			oldVersion = 1;
		}
		int version = oldVersion;
		// The pre-increment visits each version after the current one exactly once. For example,
		// going from 1 to 2 runs case 2 once, and a new database also starts at 1 after the
		// rebuild, so it too runs only case 2.
		while (version < newVersion) {
			switch (++version) {
				case 2:
					onUpgrad1_2(db);
			}
		}
	}

	private void onUpgrad1_2(SQLiteDatabase db) {
		// Adds a type column to groups, then empties the group and notice tables so that no older
		// rows remain without a type value.
		db.execSQL("ALTER TABLE [im_group] ADD [type] INTEGER;");
		db.execSQL("DELETE FROM [im_group];");
		db.execSQL("DELETE FROM [im_notice];");
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
