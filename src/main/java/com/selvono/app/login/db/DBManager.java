/*
 * Keeps one shared instance, holding the first Context it receives, that hands out the writable
 * database from the shared ImSQLiteOpenHelper and closes only cursors, leaving the connection open
 * for later callers.
 */
package com.selvono.app.login.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {
	private Context mContext=null;
	private static DBManager dBManager=null;
	private DBManager(Context context){
		this.mContext=context;
	}
	
	public static DBManager getInstance(Context context){
		if (dBManager==null){
			dBManager=new DBManager(context);
		}
		return dBManager;
	}
	
	/**
	 * 关闭游标，数据库连接保持打开
	 */
	public void closeDatabase(SQLiteDatabase db, Cursor cu){
		if (cu!=null){
			cu.close();
		}
	}
	
	public SQLiteDatabase openDatabase(){
		SQLiteDatabase db=ImSQLiteOpenHelper.getInstance(mContext).getWritableDatabase();
		return db;
	}
	
}
