/*
 * Keeps one shared SQLiteOpenHelper for a database file named after the app's package, and builds
 * its tables through the helper's create and upgrade callbacks. A fresh install calls onCreate,
 * which reuses the upgrade path starting from version 0, so every table is created in one place.
 * An upgrade from version 1 adds only the rili_data table. closeDB and removeDB clear the static
 * instance, so the next getInstance call builds a new helper.
 */
package com.selvono.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvono.AppContext;

public class DbOpenHelper extends SQLiteOpenHelper{

	/**
	 * Stored as the database's schema version; onUpgrade switches only on old versions 0 and 1, so
	 * raising this needs a matching new case there.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * Set lazily by getInstance and set back to null by closeDB and removeDB.
	 */
	private static DbOpenHelper instance;

	private static final String CREATE_LOGIN_ACCOUNT = "CREATE TABLE IF NOT EXISTS [login_account] (a_id INTEGER PRIMARY KEY autoincrement, name VARCHAR, pwd VARCHAR, isSavePwd VARCHAR);";

	private static final String CREATE_M_DATA = "CREATE TABLE IF NOT EXISTS [mdatas] (a_id INTEGER PRIMARY KEY autoincrement, mid VARCHAR, msid VARCHAR, mtitle VARCHAR, mversion VARCHAR, k1 VARCHAR, msort VARCHAR);";

	private static final String CREATE_F_DATA = "CREATE TABLE IF NOT EXISTS [fdatas] (a_id INTEGER PRIMARY KEY autoincrement, fid VARCHAR, fsid VARCHAR, title VARCHAR, k2 VARCHAR, zip VARCHAR, size VARCHAR, zver VARCHAR, status VARCHAR, icon VARCHAR, ver VARCHAR, url VARCHAR, key VARCHAR, mid VARCHAR, newmsg INTEGER, fsort VARCHAR);";

	private static final String CREATE_LEFT_LATELY = "CREATE TABLE IF NOT EXISTS [left_lately] (a_id INTEGER PRIMARY KEY autoincrement, icon VARCHAR, name VARCHAR, key VARCHAR, url VARCHAR, time VARCHAR);";

    private static final String CREATE_FILE_INFO = "CREATE TABLE IF NOT EXISTS [file_info] (a_id INTEGER PRIMARY KEY autoincrement, json VARCHAR, sha VARCHAR, filePath VARCHAR, fileSize VARCHAR);";

    /**
     * Unlike the other tables, row_id has no autoincrement, so SQLite uses it as the rowid alias
     * and may reuse the ids of deleted rows.
     */
    private static final String CREATE_FILE_TRANSFER = "CREATE TABLE IF NOT EXISTS [im_file_transfer] ([row_id] INTEGER NOT NULL PRIMARY KEY, [type] INTEGER, [path] NVARCHAR, [tmp_name] NVARCHAR, [pos] INTEGER, [size] INTEGER, [sha] NVARCHAR);";

    private static final String CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS [contacts_info] (a_id INTEGER PRIMARY KEY autoincrement, id VARCHAR, loginName VARCHAR, userName VARCHAR, email VARCHAR, imageAddress VARCHAR, address VARCHAR, sex VARCHAR, phone VARCHAR, telephone VARCHAR, signature VARCHAR, orgName VARCHAR, post VARCHAR, userId VARCHAR, parentOrgName VAECHAR, userSystem VARCHAR, userType VARCHAR, catalog VARCHAR, pinyin VARCHAR);";
    
    
    /**
     * Holds one id per row and is read and written by RiliDao; it is created both in createTable
     * and in the version 1 upgrade.
     */
    private static final String CREATE_RILI_DATA = "CREATE TABLE IF NOT EXISTS [rili_data] (a_id INTEGER PRIMARY KEY autoincrement, id VARCHAR);";

	
	private DbOpenHelper(Context context) {
		// The file name comes from getUserDatabaseName; null means the default cursor factory is
		// used.
		super(context, getUserDatabaseName(), null, DATABASE_VERSION);
	}

	public static DbOpenHelper getInstance(Context context) {
		if (instance == null) {
			// Only the application context is kept, so the shared helper does not hold on to the
			// caller's context.
			instance = new DbOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 根据当前包名得到 db名字
	 */
	private static String getUserDatabaseName() {
		// Requires AppContext to be initialised before the first getInstance call; for example,
		// package a.b.c gives the file name a_b_c.db.
		String pkString = AppContext.getInstance().getPackageName()
				.replace(".", "_");
		return pkString + ".db";
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// Passing 0 as the old version sends a new database through case 0, which creates all
		// eight tables, rili_data included.
		onUpgrade(db, 0, DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each case ends with break: old version 0 creates everything, old version 1 adds only
		// rili_data, and version 2 or higher does nothing.
		switch (oldVersion) {				// 以前的旧版本
		case 0:
			createTable(db);
			break;
		case 1:
			db.execSQL(CREATE_RILI_DATA);
			break;
		}
	}

	/**
	 * Every statement uses IF NOT EXISTS, so running this on a database that already has some of
	 * the tables skips those tables and creates the rest.
	 */
	private void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_LOGIN_ACCOUNT);
		db.execSQL(CREATE_M_DATA);
		db.execSQL(CREATE_F_DATA);
		db.execSQL(CREATE_LEFT_LATELY);
		db.execSQL(CREATE_FILE_INFO);
        db.execSQL(CREATE_FILE_TRANSFER);
        db.execSQL(CREATE_CONTACTS);
        db.execSQL(CREATE_RILI_DATA);
	}

	/**
	 * getWritableDatabase opens the connection if it is not already open, and then it is closed.
	 * The instance is cleared even if this fails. Objects that kept the old helper, such as a
	 * RiliDao, still hold the old reference.
	 */
	public void closeDB() {
		if (instance != null) {
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance = null;
		}
	}

	/**
	 * Drops all eight tables but keeps the database file and its stored version of 2. A new helper
	 * opened at version 2 runs neither onCreate nor onUpgrade, so the tables are not rebuilt.
	 */
	public void removeDB() {
		if (instance != null) {
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				String dropLoginAccount = "DROP TABLE IF EXISTS [login_account];";
				String dropMDataSql = "DROP TABLE IF EXISTS [mdatas];";
				String dropFDataSql = "DROP TABLE IF EXISTS [fdatas];";
				String dropLeftLatelySql = "DROP TABLE IF EXISTS [left_lately];";
				String dropFileInfoSql = "DROP TABLE IF EXISTS [file_info];";
				String dropFileTransferSql = "DROP TABLE IF EXISTS [im_file_transfer];";
				String dropContactsSql = "DROP TABLE IF EXISTS [contacts_info];";
	            String dropRiliDataSql = "DROP TABLE IF EXISTS [rili_data];";
				db.execSQL(dropLoginAccount);
				db.execSQL(dropMDataSql);
				db.execSQL(dropFDataSql);
				db.execSQL(dropLeftLatelySql);
				db.execSQL(dropFileInfoSql);
	            db.execSQL(dropFileTransferSql);
	            db.execSQL(dropContactsSql);
	            db.execSQL(dropRiliDataSql);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared even when a drop fails, so the next getInstance builds a new helper.
			instance = null;
		}
	}


}
