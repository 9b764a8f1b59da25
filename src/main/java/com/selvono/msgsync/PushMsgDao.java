/*
 * Records in a private SQLite file which message ids each user has already received, keyed by the
 * pair (msg_id, user). exist checks a pair before a message is handed on, and save records it.
 * Saving the same pair again replaces the row instead of failing. One helper is shared across
 * instances for as long as the application context stays the same.
 */
package com.selvono.msgsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvono.util.StringUtil;

/**
 * Messages already delivered, per user, so a pull never hands on the same message twice.
 */
public class PushMsgDao {
    private static final String DB_NAME = "msgsync_push.db";
    private static final String TABLE = "push_msg";
    private static DbHelper sHelper;
    private static Context sContext;
    private final DbHelper helper;

    public PushMsgDao(Context context) {
        // The given context is used when getApplicationContext() returns null.
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        synchronized (PushMsgDao.class) {
            // A different application context gets a new helper, which then becomes the shared
            // one.
            if (sHelper == null || sContext != app) {
                sHelper = new DbHelper(app);
                sContext = app;
            }
            helper = sHelper;
        }
    }

    public boolean exist(String msgId, String user) {
        // Both values pass through StringUtil.doEmpty here, as they do in save, so look-ups match
        // stored rows.
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT 1 FROM " + TABLE + " WHERE msg_id = ? AND user = ? LIMIT 1",
                new String[]{StringUtil.doEmpty(msgId), StringUtil.doEmpty(user)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public void save(String id, String user, String sender, String time, String version, String type, String contentJson) {
        ContentValues values = new ContentValues();
        values.put("msg_id", StringUtil.doEmpty(id));
        values.put("user", StringUtil.doEmpty(user));
        values.put("sender", sender);
        values.put("send_time", time);
        values.put("version", version);
        values.put("type", type);
        values.put("content", contentJson);
        // A repeated (msg_id, user) pair overwrites the earlier row's sender, time, version, type
        // and content.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Only this user's rows go, so the delivery history of other accounts survives.
     */
    public void clearByUser(String user) {
        helper.getWritableDatabase().delete(TABLE, "user = ?", new String[]{StringUtil.doEmpty(user)});
    }

    public void clear() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The composite primary key keeps each pair unique while letting one message id be
            // stored once per user.
            db.execSQL("CREATE TABLE " + TABLE + " (msg_id TEXT NOT NULL, user TEXT NOT NULL, sender TEXT, send_time TEXT,"
                    + " version TEXT, type TEXT, content TEXT, PRIMARY KEY (msg_id, user))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
