/*
 * Stand-in for LitePal, which no registry serves: the base class of the app's models, with the
 * save/update/delete/find calls the app makes. Conditions are LitePal style, e.g.
 * ("mid = ? and fid = ?", mid, fid): the first string is the WHERE clause, the rest its arguments,
 * passed to SQLite as parameters.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSupport {

    /** Inserts this object as a new row. */
    public boolean save() {
        // Each call inserts a new row, and the row id is not written back to the object; LitePal
        // instead updates an object already saved and records its id.
        String table = LitePal.ensureTable(getClass());
        return LitePal.getDatabase().insert(table, null, toValues(this, true)) != -1;
    }

    /**
     * Writes the fields that are set (non-null objects, non-zero/true primitives) into every row
     * matching the conditions; no conditions means every row. Returns the number of rows changed.
     */
    public int updateAll(String... conditions) {
        ContentValues values = toValues(this, false);
        return values.size() == 0 ? 0 : updateAll(getClass(), values, conditions);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        String table = LitePal.ensureTable(modelClass);
        return LitePal.getDatabase().delete(table, whereClause(conditions), whereArgs(conditions));
    }

    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        String table = LitePal.ensureTable(modelClass);
        return LitePal.getDatabase().update(table, values, whereClause(conditions), whereArgs(conditions));
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new ClusterQuery().find(modelClass);
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery().where(conditions);
    }

    public static ClusterQuery select(String... columns) {
        return new ClusterQuery().select(columns);
    }

    static String whereClause(String[] conditions) {
        if (conditions == null || conditions.length == 0 || conditions[0] == null || conditions[0].trim().isEmpty()) {
            return null;
        }
        return conditions[0];
    }

    static String[] whereArgs(String[] conditions) {
        if (whereClause(conditions) == null || conditions.length < 2) {
            return null;
        }
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return args;
    }

    private static ContentValues toValues(Object model, boolean all) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> e : LitePal.columns(model.getClass()).entrySet()) {
            String name = e.getKey();
            Class<?> type = e.getValue().getType();
            Object v;
            try {
                v = e.getValue().get(model);
            } catch (IllegalAccessException x) {
                throw new IllegalStateException(x); // the fields are made accessible by LitePal.columns
            }
            if (v == null) {
                if (all) {
                    values.putNull(name);
                }
            } else if (v instanceof String) {
                values.put(name, (String) v);
            } else if (v instanceof Boolean) {
                if (all || !type.isPrimitive() || (Boolean) v) {
                    values.put(name, (Boolean) v ? 1 : 0);
                }
            } else {
                long n = ((Number) v).longValue();
                if (all || !type.isPrimitive() || n != 0) {
                    values.put(name, n);
                }
            }
        }
        return values;
    }

    static <T> T fromCursor(Class<T> modelClass, Cursor cursor, Map<String, Field> byLowerName) throws Exception {
        Constructor<T> ctor = modelClass.getDeclaredConstructor();
        ctor.setAccessible(true);
        T model = ctor.newInstance();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // An id column finds no field here, since LitePal.columns skips fields named id, so
            // loaded models get no row id, unlike LitePal.
            Field f = byLowerName.get(cursor.getColumnName(i).toLowerCase());
            if (f == null) {
                continue;
            }
            Class<?> t = f.getType();
            boolean isNull = cursor.isNull(i);
            if (t == String.class) {
                f.set(model, cursor.getString(i));
            } else if (isNull) {
                if (!t.isPrimitive()) {
                    f.set(model, null);
                }
            } else if (t == int.class || t == Integer.class) {
                f.set(model, cursor.getInt(i));
            } else if (t == long.class || t == Long.class) {
                f.set(model, cursor.getLong(i));
            } else if (t == boolean.class || t == Boolean.class) {
                f.set(model, cursor.getInt(i) != 0);
            }
        }
        return model;
    }

    static Map<String, Field> lowerCaseColumns(Class<?> modelClass) {
        Map<String, Field> map = new HashMap<>();
        for (Map.Entry<String, Field> e : LitePal.columns(modelClass).entrySet()) {
            map.put(e.getKey().toLowerCase(), e.getValue());
        }
        return map;
    }

    static <T> List<T> query(Class<T> modelClass, String[] columns, String[] conditions, String limit) {
        String table = LitePal.ensureTable(modelClass);
        List<T> list = new ArrayList<>();
        Map<String, Field> fields = lowerCaseColumns(modelClass);
        Cursor cursor = LitePal.getDatabase().query(table, columns == null || columns.length == 0 ? null : columns,
                whereClause(conditions), whereArgs(conditions), null, null, "id", limit);
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(modelClass, cursor, fields));
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot read " + modelClass.getName() + " rows", e);
        } finally {
            cursor.close();
        }
        return list;
    }
}
