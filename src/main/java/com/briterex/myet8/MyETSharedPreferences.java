/*
 * Static helpers around one private SharedPreferences file, fetched from the given Context on
 * every call. GetSystemLocale and SetSystemLocale are string accessors fixed to the SystemLocale
 * key.
 */
package com.briterex.myet8;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in the "MyETPrefs" preferences. Getters never return null: a missing
 * string is "" and a missing float is 0.
 */
public class MyETSharedPreferences {
    private static final String KEY_SYSTEM_LOCALE = "SystemLocale";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(FullscreenActivity.MYET_SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String GetPreference(String key, Context ctx) {
        return prefs(ctx).getString(key, "");
    }

    public static void SetPreference(String key, String value, Context ctx) {
        // commit() writes synchronously and blocks the caller until the value is stored; its
        // success flag is ignored. A key must keep one type, because getFloat on a key stored as a
        // string throws ClassCastException.
        prefs(ctx).edit().putString(key, value).commit();
    }

    public static float GetFloatPreference(String key, Context ctx) {
        return prefs(ctx).getFloat(key, 0.0f);
    }

    public static void SetPreference(String key, float value, Context ctx) {
        prefs(ctx).edit().putFloat(key, value).commit();
    }

    public static String GetSystemLocale(Context ctx) {
        return GetPreference(KEY_SYSTEM_LOCALE, ctx);
    }

    public static void SetSystemLocale(String locale, Context ctx) {
        SetPreference(KEY_SYSTEM_LOCALE, locale, ctx);
    }
}
