/*
 * Records, removes and looks up ids in the rili_data table through the shared DbOpenHelper. Each
 * method gets its connection from the helper and catches any exception, printing its stack trace.
 * On error, save and delet do nothing, and isContain returns false.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class RiliDao {
	
	/**
	 * Captured once at construction; if closeDB later replaces the singleton, this field keeps the
	 * old helper.
	 */
	private DbOpenHelper dbOpenHelper;
	public RiliDao(Context context) {
		dbOpenHelper = DbOpenHelper.getInstance(context);
	}

	// 添加记录
	public void save(String id) {
		try {
			// open database in writing mode
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("id", id);
			// Does not check for an existing row, so saving the same id twice stores two rows.
			db.insert("rili_data", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	// 删除记录
	public void delet(String id) {
		try {
	
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			// Removes every row with this id, including duplicates.
			db.delete("rili_data", "id=?", new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	// 查看是否存在
	public boolean isContain(String id) {
		boolean isContain = false;
		try {
			// open database in reading mode
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
			String sql = "select * from rili_data where id = ? ";
			Cursor cursor = db.rawQuery(sql, new String[] { id });		
			// Any number of matching rows counts as present.
			if (cursor != null && cursor.getCount() > 0) {
				isContain = true;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isContain;
	}
	

}
