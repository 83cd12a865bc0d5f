/*
 * Reads and writes typed values in one private SharedPreferences file named config, which is
 * opened on the first call and reused afterwards. Each put commits synchronously, so the value is
 * on disk when the method returns. For missing keys the getters return fixed defaults: false,
 * null, -1, 0 or the store's base URL.
 */
package com.example.appstore.appstore.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    /**
     * Cached after the first init, so the context passed to any later call is ignored.
     */
    private static SharedPreferences sharedPreferences;
    private static void init(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
    }
    public static void putBoolean(Context context, String key, Boolean value) {
        init(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // value is unboxed here, so a null Boolean throws NullPointerException.
        editor.putBoolean(key, value);
        editor.commit();
    }
    public static boolean getBoolean(Context context, String key) {
        init(context);
        return sharedPreferences.getBoolean(key, false);
    }
    public static String getString(Context context, String key) {
        init(context);
        return sharedPreferences.getString(key, null);
    }
    public static String getStringOrStoreUrl(Context context, String key) {
        init(context);
        // Falls back to the store's base URL when nothing is saved under key.
        return sharedPreferences.getString(key, "https://appstore.example/");
    }
    public static void putString(Context context, String key, String value) {
        init(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putInt(Context context, String key, int value) {
        init(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }
    public static int getInt(Context context, String key) {
        init(context);
        // -1 also means "not set", so a stored -1 cannot be told apart from a missing key.
        return sharedPreferences.getInt(key, -1);
    }
    public static void putLong(Context context, String key, Long value) {
        init(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // value is unboxed, so a null Long throws NullPointerException.
        editor.putLong(key, value);
        editor.commit();
    }
    public static Long getLong(Context context, String key) {
        init(context);
        // A missing key gives 0, boxed into a Long.
        return sharedPreferences.getLong(key, 0);
    }
}
