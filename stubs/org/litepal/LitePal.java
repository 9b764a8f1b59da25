/*
 * Stand-in for LitePal, which no registry serves: only the members this app calls, written over
 * the platform SQLite classes. One table per model class (lower-cased simple name), one column per
 * non-static String/int/long/boolean field, created on first use.
 */
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.crud.DataSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LitePal {
    private static final String DB_NAME = "litepal.db";

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Set<String> sReadyTables = new HashSet<>();
    private static final Map<Class<?>, Map<String, Field>> sColumns = new LinkedHashMap<>();

    /** Call once from Application.onCreate. */
    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    /** The model database; opened on first use. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            if (sContext == null) {
                throw new IllegalStateException("LitePal.initialize(Context) was not called");
            }
            sHelper = new SQLiteOpenHelper(sContext, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return sHelper.getWritableDatabase();
    }

    /** Stored fields of a model class by column name, super classes first, up to DataSupport. */
    public static synchronized Map<String, Field> columns(Class<?> modelClass) {
        Map<String, Field> cols = sColumns.get(modelClass);
        if (cols == null) {
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = modelClass; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            cols = new LinkedHashMap<>();
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || sqlType(f.getType()) == null
                            || "id".equalsIgnoreCase(f.getName())) {
                        continue;
                    }
                    f.setAccessible(true);
                    cols.put(f.getName(), f);
                }
            }
            sColumns.put(modelClass, cols);
        }
        return cols;
    }

    /** SQLite column type of a field type, or null when the type is not stored (lists, objects). */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        return null;
    }

    /** Creates the table of a model class, or adds the columns it lacks. Returns the table name. */
    public static synchronized String ensureTable(Class<?> modelClass) {
        String table = modelClass.getSimpleName().toLowerCase();
        if (sReadyTables.contains(table)) {
            return table;
        }
        SQLiteDatabase db = getDatabase();
        Map<String, Field> cols = columns(modelClass);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table)
                .append("\" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> e : cols.entrySet()) {
            sql.append(", \"").append(e.getKey()).append("\" ").append(sqlType(e.getValue().getType()));
        }
        sql.append(")");
        db.execSQL(sql.toString());

        Set<String> existing = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            int nameIndex = c.getColumnIndex("name");
            while (c.moveToNext()) {
                existing.add(c.getString(nameIndex).toLowerCase());
            }
        } finally {
            c.close();
        }
        for (Map.Entry<String, Field> e : cols.entrySet()) {
            if (!existing.contains(e.getKey().toLowerCase())) {
                db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + e.getKey() + "\" "
                        + sqlType(e.getValue().getType()));
            }
        }
        sReadyTables.add(table);
        return table;
    }
}
