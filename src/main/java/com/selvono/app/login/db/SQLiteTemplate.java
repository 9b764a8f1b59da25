package com.selvono.app.login.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Small query helper over the database of a DBManager. Values always go in as parameters.
 */
public class SQLiteTemplate {

    /** Turns the current cursor row into an object. */
    public interface RowMapper<T> {
        T mapRow(Cursor cursor, int index);
    }

    private final DBManager mManager;
    private final boolean mIsTransaction;

    private SQLiteTemplate(DBManager manager, boolean isTransaction) {
        mManager = manager;
        mIsTransaction = isTransaction;
    }

    /**
     * With isTransaction true, each insert/delete runs in its own transaction; with false the
     * caller may run several inside one of its own.
     */
    public static SQLiteTemplate getInstance(DBManager manager, boolean isTransaction) {
        return new SQLiteTemplate(manager, isTransaction);
    }

    public <T> List<T> queryForList(RowMapper<T> mapper, String sql, String[] args) {
        List<T> list = new ArrayList<>();
        SQLiteDatabase db = mManager.openDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            int index = 0;
            while (cursor.moveToNext()) {
                list.add(mapper.mapRow(cursor, index++));
            }
        } finally {
            closeDatabase(cursor);
        }
        return list;
    }

    public int deleteByCondition(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = mManager.openDatabase();
        if (!mIsTransaction) {
            return db.delete(table, whereClause, whereArgs);
        }
        db.beginTransaction();
        try {
            int n = db.delete(table, whereClause, whereArgs);
            db.setTransactionSuccessful();
            return n;
        } finally {
            db.endTransaction();
        }
    }

    /** The new row id, or -1 on failure. */
    public long insert(String table, ContentValues values) {
        SQLiteDatabase db = mManager.openDatabase();
        if (!mIsTransaction) {
            return db.insert(table, null, values);
        }
        db.beginTransaction();
        try {
            long id = db.insert(table, null, values);
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /** Closes the cursor (if any); the database stays open for the next call. */
    public void closeDatabase(Cursor cursor) {
        mManager.closeDatabase(null, cursor);
    }
}
