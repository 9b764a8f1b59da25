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

    private SQLiteTemplate(DBManager manager) {
        mManager = manager;
    }

    /**
     * Each call here is one statement, which SQLite runs atomically whatever isTransaction says;
     * a caller groups several in a transaction of its own.
     */
    public static SQLiteTemplate getInstance(DBManager manager, boolean isTransaction) {
        return new SQLiteTemplate(manager);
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
        return mManager.openDatabase().delete(table, whereClause, whereArgs);
    }

    /** The new row id, or -1 on failure. */
    public long insert(String table, ContentValues values) {
        return mManager.openDatabase().insert(table, null, values);
    }

    /** Closes the cursor (if any); the database stays open for the next call. */
    public void closeDatabase(Cursor cursor) {
        mManager.closeDatabase(null, cursor);
    }
}
