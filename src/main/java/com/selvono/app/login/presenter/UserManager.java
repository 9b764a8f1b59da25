/*
 * Caches every user from the im_user table in a static map keyed by user id and writes changed
 * users back in the background. getInstance creates the single instance, whose constructor takes
 * the DBManager and starts a timer, then loads all rows into the cache. saveUser updates the cache
 * at once and queues the user in mapInsert, which the timer drains each second into one database
 * transaction. getUserById reads only the cache.
 */
package com.selvono.app.login.presenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.app.login.db.DBManager;
import com.selvono.app.login.db.SQLiteTemplate;
import com.selvono.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UserManager {

    public static final String UNKNOWN = "unknown";
    private static UserManager userManager = null;
    private static DBManager manager = null;
    /**
     * Shared lookup cache, filled by loadAllUsers and saveUser; entries are replaced by id and
     * never removed in this class.
     */
    private static HashMap<String, User> mapUser = new HashMap<String, User>();
    /**
     * Pending writes keyed by id, so several saves of one user before a flush collapse into the
     * latest one; guarded by its own monitor.
     */
    private HashMap<String, User> mapInsert;

    private UserManager(Context context) {
        // manager must be set before startTimer, since the timer task opens the database through
        // it.
        manager = DBManager.getInstance(context);
        startTimer();
    }

    public static UserManager getInstance(Context context) {
        if (userManager == null) {
            userManager = new UserManager(context);
            // Runs only on first creation; the Context passed to later calls is ignored.
            userManager.loadAllUsers();
        }
        return userManager;
    }

    private void loadAllUsers() {
        SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
        st.queryForList(new SQLiteTemplate.RowMapper<User>() {
            @Override
            public User mapRow(Cursor cursor, int index) {
                String id = cursor.getString(cursor.getColumnIndex("user_id"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String imgUrl = cursor.getString(cursor.getColumnIndex("img"));
                String phone = cursor.getString(cursor.getColumnIndex("phone"));
                String telPhone = cursor.getString(cursor.getColumnIndex("tel"));
                String mail = cursor.getString(cursor.getColumnIndex("mail"));
                User user = new User(id, name, type, imgUrl ,phone,telPhone,mail);
                mapUser.put(user.id, user);
                return user;
            }
        }, "SELECT [user_id],[type],[name],[img],[phone],[tel],[mail] FROM [im_user];", null);
        // System message sender.
        mapUser.put("kingnode", new User("kingnode", "系统消息", -1, ""));
    }

    private void startTimer() {
        mapInsert = new HashMap<String, User>();
        // First run after 20 ms, then every 1000 ms; a run with an empty queue returns at once.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // Copying and clearing under the lock keeps the database work outside it, so
                // saveUser does not wait on writes.
                List<User> tmp = new ArrayList<User>();
                synchronized (mapInsert) {
                    if (mapInsert.isEmpty()) {
                        return;
                    }
                    tmp.addAll(UserManager.this.mapInsert.values());
                    mapInsert.clear();
                }
                SQLiteDatabase database = manager.openDatabase();
                database.beginTransaction();
                SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
                try {
                    for (User user : tmp) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("user_id", user.id);
                        contentValues.put("type", user.type);
                        contentValues.put("name", user.getName());
                        contentValues.put("img", user.imgUrl);
                        contentValues.put("phone", user.phone);
                        contentValues.put("tel", user.telPhone);
                        contentValues.put("mail", user.mail);
                        // Deleting by user_id before inserting turns each write into a replace,
                        // leaving one row per id.
                        st.deleteByCondition("im_user", "[user_id] = ?", new String[]{user.id});
                        st.insert("im_user", contentValues);
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    LogUtil.exception(e);
                    // the batch was rolled back: it goes back to the queue, where a newer save of a user wins
                    synchronized (mapInsert) {
                        for (User user : tmp) {
                            if (!mapInsert.containsKey(user.id)) {
                                mapInsert.put(user.id, user);
                            }
                        }
                    }
                } finally {
                    database.endTransaction();
                    st.closeDatabase(null);
                }
            }
        }, 20, 1000);
    }

    public void saveUser(User user) {
        mapUser.put(user.id, user);
        synchronized (mapInsert) {
            mapInsert.put(user.id, user);
        }
    }

    public User getUserById(String id) {
        User user;
        if (id == null || "".equals(id)) {
            // Null, empty or unknown ids yield a fresh placeholder named UNKNOWN with type 0
            // instead of null; it is not added to the cache.
            user = new User(id, UNKNOWN, 0, "");
        } else {
            user = mapUser.get(id);
            if (user == null) {
                user = new User(id, UNKNOWN, 0, "");
            }
        }
        return user;
    }
}
