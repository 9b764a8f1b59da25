package com.selvono.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept in memory for the running process only (user info, update url, badge counts,
 * download flags).
 */
public class DataCache {

    private static final DataCache instance = new DataCache();

    private final Map<String, Object> mValues = new HashMap<>();

    private DataCache() {
    }

    public static DataCache getInstance() {
        return instance;
    }

    public synchronized void put(String key, Object value) {
        mValues.put(key, value);
    }

    /** The stored value, or null. */
    public synchronized Object get(String key) {
        return mValues.get(key);
    }

    public synchronized void remove(String key) {
        mValues.remove(key);
    }

    public synchronized void clear() {
        mValues.clear();
    }
}
