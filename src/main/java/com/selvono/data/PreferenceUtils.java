/*
 * Keeps every setting in one private SharedPreferences file, named after the package plus
 * "_preferences", behind a lazily created singleton with typed getters and setters. Each write
 * goes through apply(), so the new value can be read at once and reaches disk in the background.
 */
package com.selvono.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvono.AppContext;

/**
 * The app's settings (saved account, flags, cached server answers) in one SharedPreferences file.
 */
public class PreferenceUtils {

    private static PreferenceUtils instance;

    private final SharedPreferences mPrefs;

    private PreferenceUtils(Context context) {
        mPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads never build two wrappers. The first call needs
     * AppContext.getInstance() to be set already, because the file is opened from it.
     */
    public static synchronized PreferenceUtils getInstance() {
        if (instance == null) {
            instance = new PreferenceUtils(AppContext.getInstance());
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void putBoolen(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }

    /**
     * Wipes every key in the file at once, the saved account included, not only the app's flags.
     */
    public void clear() {
        mPrefs.edit().clear().apply();
    }

    public boolean isContains(String key) {
        return mPrefs.contains(key);
    }
}
