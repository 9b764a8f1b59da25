/*
 * Opens kingnod.db directly through Context.openOrCreateDatabase and tracks its schema version
 * itself with getVersion and setVersion. The constructor opens the file and then runs an upgrade
 * loop that moves the stored version up one step at a time. The other methods are thin wrappers
 * over the open SQLiteDatabase. Each of them does nothing, or returns null, when opening failed.
 * getInstance caches one instance in a static field, but the constructor is public, so further
 * instances can also be created.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class KndNodDatabase {

	private final static String DATABASE_NAME = "kingnod.db";
	/**
	 * Target version for the upgrade loop; steps 1 and 3 carry work, while steps 2 and 4 do
	 * nothing.
	 */
	private final static int DATABASE_VERSION = 3;
	/**
	 * Null when opening failed; every wrapper checks this before use.
	 */
	public SQLiteDatabase mSQLiteDatabase;
	private static KndNodDatabase database = null;

	public KndNodDatabase(Context context) {
		try {
			mSQLiteDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		} catch (SQLiteException e) {
			// 打开失败时 mSQLiteDatabase 保持为 null
		}
		// Runs on every construction; on an already current database the loop only does the empty
		// step 4.
		this.createOrUpgradeTable();
	}
	/**
	 * 创建或升级数据库中的表
	 */
	public void createOrUpgradeTable() {
		if (mSQLiteDatabase != null) {
			// Reads SQLite's user_version, which is 0 for a newly created file.
			int dbVersion = mSQLiteDatabase.getVersion();
			// The counter is raised before the switch, so each case label is the version being
			// moved to. From 0 the steps run as 1 (drop and create), 2 (nothing), 3 (add the
			// column), 4 (nothing), and the loop stops at 4. From 2 only the column step and step
			// 4 run.
			while (dbVersion <= DATABASE_VERSION) {
				switch (++dbVersion) {
				
				case 1: {
					// Drops ten tables, including chat_private_letter and topicInfo, which
					// createTable does not create. It does not drop lately, which createTable
					// creates if it is missing.
					droupTable();
					createTable();
					break;
				}
				case 3:
					// lately 表增加 login_user 列
					mSQLiteDatabase.execSQL("ALTER TABLE [lately] ADD COLUMN [login_user] NVARCHAR");
					break;  
				}
			}
			// Always stores 3 after the loop, so the next construction starts from the current
			// version.
			mSQLiteDatabase.setVersion(DATABASE_VERSION);
		}
		
	}

	/**
	 * 删除数据表
	 */
	private void droupTable() {
		String userInfo="drop table if exists userInfo;";
		String roleInfos="drop table if exists roleInfos;";
		String mdatas="drop table if exists mdatas;";
		String fdatas="drop table if exists fdatas;";
		String commonInfos="drop table if exists commonInfos;";
		String chat_private_letter="drop table if exists chat_private_letter;";
		String topicInfo="drop table if exists topicInfo;";
		String ua="drop table if exists ua;";
		String fileInfo ="drop table if exists FileInfo";
		String expinfo = "drop table if exists exceptions";
		
		mSQLiteDatabase.execSQL(userInfo);
		mSQLiteDatabase.execSQL(roleInfos);
		mSQLiteDatabase.execSQL(mdatas);
		mSQLiteDatabase.execSQL(fdatas);
		mSQLiteDatabase.execSQL(commonInfos);
		mSQLiteDatabase.execSQL(chat_private_letter);
		mSQLiteDatabase.execSQL(topicInfo);
		mSQLiteDatabase.execSQL(ua);
		mSQLiteDatabase.execSQL(fileInfo);
		mSQLiteDatabase.execSQL(expinfo);
	}

	/**
	 * 创建表格
	 */
	private void createTable() {
		// Has no primary key; COLLATE NOCASE makes comparisons on uaccount ignore letter case.
		String userInfo = "CREATE TABLE if not exists userInfo "
				+"(id VARCHAR,"
				+"uaccount VARCHAR COLLATE NOCASE,"
				+"userId VARCHAR," 
				+"usertype VARCHAR," 
				+"fromSys VARCHAR,"
				+"fullname VARCHAR," 
				+"imgAddress VARCHAR," 
				+"phone VARCHAR,"
				+"telephone VARCHAR," 
				+"email VARCHAR," 
				+"signature VARCHAR,"
				+"isme VARCHAR," 
				+" catalog VARCHAR(10)," 
				+"deptid VARCHAR(30),"
				+"dept_descr VARCHAR(30)," 
				+"name_ac VARCHAR(30)," 
				+"emplid VARCHAR(30)," 
				+"possition_descr VARCHAR(30)," 
				+"possition_nbr VARCHAR(30))";

		String roleInfos = "CREATE TABLE if not exists roleInfos "
				+"(roleId VARCHAR," 
				+"roleEnName VARCHAR," 
				+"roleName VARCHAR,"
				+"id VARCHAR);";

		String mdatas = "CREATE TABLE if not exists mdatas "
				+"(mid VARCHAR,"
				+ "K1 VARCHAR," 
				+"enmtitle VARCHAR," 
				+"mtitle VARCHAR,"
				+"moduleKey VARCHAR,"
				+"micon VARCHAR," 
				+"mversion VARCHAR,"
				+"id VARCHAR,"
				+ "msort VARCHAR);";

		String fdatas = "CREATE TABLE if not exists fdatas "
				+"(fid VARCHAR,"
				+"zip VARCHAR,"
				+"K2 VARCHAR,"
				+"ftitle VARCHAR,"
				+"zipver VARCHAR,"
				+"ficon VARCHAR,"
				+"enftitle VARCHAR,"
				+"interfaceUrl VARCHAR,"
				+"fversion VARCHAR," 
				+"funckey VARCHAR,"
				+"zipsize VARCHAR," 
				+"mid VARCHAR,"
				+"id VARCHAR," 
				+"newmsg INTEGER," 
				+"fstatus VARCHAR,"
				+"fsort VARCHAR"
				+ ");";

		String commonInfos = "CREATE TABLE if not exists commonInfos "
				+ "(commonInfoId INTEGER PRIMARY KEY autoincrement,"
				+ "funcIpAddress VARCHAR," 
				+ "zipVersion VARCHAR," 
				+ "zipAddress VARCHAR);";

		// Account names compare without regard to case because of COLLATE NOCASE.
		String ua = "CREATE TABLE if not exists ua "
				+ "(id INTEGER PRIMARY KEY autoincrement,"
				+"name VARCHAR COLLATE NOCASE," 
				+ "pwd VARCHAR,"
				+ "isSavePwd VARCHAR);";
		String fileInfo = "create table if not exists " +
				"FileInfo(uid Integer primary key autoincrement, " +
				"f_id varchar(50), " +
				"f_type varchar(10), " +
				"f_path varchar(1000000))";
		String expinfo = "CREATE TABLE if not exists exceptions "
						+ "(expId INTEGER PRIMARY KEY autoincrement,"
						+ "mfrom VARCHAR," 
						+ "level VARCHAR,"
						+ "msg VARCHAR,"
						+ "data VARCHAR,"
						+ "infile VARCHAR,"
						+ "inmethod VARCHAR,"
						+ "exptime VARCHAR);";

		// Created without login_user; step 3 of the upgrade loop adds that column.
		String lately = "CREATE TABLE if not exists lately "
				+ "(name VARCHAR,"
				+ "iconPath VARCHAR,"
				+ "clickNumber INTEGER ,"
				+ "funckey VARCHAR , "
				+ "interfaceUrl VARCHAR);";
		
		// Creates nine tables; because every statement uses if not exists, a table that already
		// exists is skipped.
		mSQLiteDatabase.execSQL(userInfo);
		mSQLiteDatabase.execSQL(roleInfos);
		mSQLiteDatabase.execSQL(mdatas);
		mSQLiteDatabase.execSQL(fdatas);
		mSQLiteDatabase.execSQL(commonInfos);
		mSQLiteDatabase.execSQL(ua);
		mSQLiteDatabase.execSQL(fileInfo);
		mSQLiteDatabase.execSQL(expinfo);
		mSQLiteDatabase.execSQL(lately);
	}

	public static KndNodDatabase getInstance(Context context) {
		// Only the first caller's context is used to open the file; later arguments are ignored.
		if (database == null) {
			database = new KndNodDatabase(context);
		}
		return database;
	}

	/**
	 * Returns null if opening failed.
	 */
	public SQLiteDatabase getSQLiteDatabase() {
		return mSQLiteDatabase;
	}

	/**
	 * 执行查询
	 * 
	 * @param sql
	 * @return
	 */
	public Cursor rawQuery(String sql) {
		// Null when the database is not open; a non-null cursor must be closed by the caller.
		Cursor cursor = null;
		if (mSQLiteDatabase != null) {
			cursor = mSQLiteDatabase.rawQuery(sql, null);
		}
		return cursor;
	}

	/**
	 * 执行查询
	 * 
	 * @param sql
	 * @param selectionArgs
	 * @return
	 */
	public Cursor rawQuery(String sql, String selectionArgs[]) {
		Cursor cursor = null;
		if (mSQLiteDatabase != null) {
			cursor = mSQLiteDatabase.rawQuery(sql, selectionArgs);
		}
		return cursor;
	}

	/**
	 * 执行sql
	 * 
	 * @param sql
	 */
	public void execSQL(String sql) {
		// Does nothing when the database is not open, so a failed open causes no error here.
		if (mSQLiteDatabase != null) {
			mSQLiteDatabase.execSQL(sql);
		}
	}

	/**
	 * 向表中插入记录
	 * 
	 * @param table
	 * @param values
	 */
	public void insert(String table, ContentValues values) {
		if (mSQLiteDatabase != null) {
			// The null argument is the column-hack parameter, so empty values are passed to SQLite
			// as they are.
			mSQLiteDatabase.insert(table, null, values);
		}
	}

	/**
	 * 更新表
	 * 
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 */
	public void update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		if (mSQLiteDatabase != null) {
			mSQLiteDatabase.update(table, values, whereClause, whereArgs);
		}
	}

	/**
	 * 从表中删除记录
	 * 
	 * @param table
	 * @param whereClause
	 * @param whereArgs
	 */
	public void delete(String table, String whereClause, String[] whereArgs) {
		if (mSQLiteDatabase != null) {
			mSQLiteDatabase.delete(table, whereClause, whereArgs);
		}
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		// mSQLiteDatabase and the cached static instance both stay set after closing, so
		// getInstance goes on returning this object.
		if (mSQLiteDatabase != null) {
			mSQLiteDatabase.close();
		}

	}


}
