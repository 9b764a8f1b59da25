/*
 * Stores log entries in their own SQLite file, log.db. One process-wide helper serves them, and
 * each LogDao opens the writable database when it is built. add inserts a row and, on every
 * hundredth id, deletes the rows that lie more than MAX_ROWS ids back. load reads the rows newest
 * first, filters them by tag, caps them at MAX_LOAD and returns them oldest first.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The saved debug log (log.db), written by LogUtil and shown by LogActivity. Only the newest
 * MAX_ROWS entries are kept.
 */
public class LogDao {

    private static final String TABLE = "log";
    private static final int MAX_ROWS = 5000;
    private static final int MAX_LOAD = 2000;

    /**
     * Shared by all instances. It is created once, under the class lock, from the application
     * context, so any number of LogDao objects use one connection.
     */
    private static Helper sHelper;

    /** One entry; dt is its time in ms. */
    public static class LogItem {
        public int level;
        public long dt;
        public String tag;
        public String msg;

        public LogItem(int level, long time, String tag, String msg) {
            this.level = level;
            this.dt = time;
            this.tag = tag;
            this.msg = msg;
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "log.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, level INTEGER, dt INTEGER, tag TEXT, msg TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final SQLiteDatabase mDb;

    public LogDao(Context context) {
        synchronized (LogDao.class) {
            if (sHelper == null) {
                sHelper = new Helper(context.getApplicationContext());
            }
        }
        // The first call creates the table through Helper.onCreate.
        mDb = sHelper.getWritableDatabase();
    }

    public void add(LogItem item) {
        ContentValues values = new ContentValues();
        values.put("level", item.level);
        values.put("dt", item.dt);
        values.put("tag", item.tag);
        values.put("msg", item.msg);
        long id = mDb.insert(TABLE, null, values);
        // Ids come from AUTOINCREMENT and are never reused. For example, at id 5100 the rows with
        // id <= 100 are deleted, which leaves 5000. Between trims the table grows to at most
        // MAX_ROWS + 100 rows. Before id 5100 the threshold is zero or less, so nothing is
        // deleted.
        if (id > 0 && id % 100 == 0) {
            mDb.delete(TABLE, "id <= ?", new String[]{String.valueOf(id - MAX_ROWS)});
        }
    }

    /**
     * Entries of at least the level whose tag contains the filter (case-sensitive; empty matches
     * all), oldest first, at most the newest MAX_LOAD.
     */
    public List<LogItem> load(int minLevel, String tagFilter) {
        List<LogItem> items = new ArrayList<>();
        Cursor c = mDb.query(TABLE, new String[]{"level", "dt", "tag", "msg"}, "level >= ?",
                new String[]{String.valueOf(minLevel)}, null, null, "id DESC");
        try {
            // Only the level is filtered in SQL; the tag is filtered here. The cursor may
            // therefore pass over many skipped rows, and the MAX_LOAD cap counts kept entries
            // only.
            while (c.moveToNext() && items.size() < MAX_LOAD) {
                String tag = c.getString(2);
                if (tagFilter != null && tagFilter.length() > 0 && (tag == null || !tag.contains(tagFilter))) {
                    continue;
                }
                items.add(new LogItem(c.getInt(0), c.getLong(1), tag, c.getString(3)));
            }
        } finally {
            c.close();
        }
        // The list was filled newest first, so reversing it gives time order.
        Collections.reverse(items);
        return items;
    }

    public void clear() {
        mDb.delete(TABLE, null, null);
    }
}
