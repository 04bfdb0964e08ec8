/*
 * Reads and writes single values in a private SharedPreferences file. The runtime type of the
 * default or of the value picks the typed accessor.
 */
package com.dalvilix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed get and put on SharedPreferences: the default value's type picks the getter, the value's
 * type the setter. The overloads without a file name use the wrapper's own file.
 */
public class SharedPrefsUtils {

    private static final String FILE_NAME = "wd_share";

    public static Object get(Context context, String key, Object defaultValue) {
        return get(context, FILE_NAME, key, defaultValue);
    }

    public static Object get(Context context, String fileName, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Integer and Boolean defaults pick their own getters. Any other default is cast to
        // String, so defaults must be Integer, Boolean, String or null.
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        return sp.getString(key, (String) defaultValue);
    }

    public static void put(Context context, String key, Object value) {
        put(context, FILE_NAME, key, value);
    }

    public static void put(Context context, String fileName, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Every other type is stored as its string form, so 5L becomes "5" and null becomes
            // "null". Only get with a String default reads these back.
            editor.putString(key, String.valueOf(value));
        }
        // apply writes to disk in the background, but the next get sees the new value at once.
        editor.apply();
    }
}
