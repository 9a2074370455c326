/*
 * Lazily created single instance wrapping one private SharedPreferences file named by TTS_SETTING.
 * Each put overload writes one key with apply. Each getter returns a fixed default when the key is
 * absent: -1 for floats, false for booleans unless one is given, and null for strings and sets.
 */
package com.fenvodex.bt.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvodex.bt.Application;

import java.util.Set;

public class Prefs {

    private static final String TTS_SETTING = "TTS_SETTING";

    private static Prefs instance;
    private SharedPreferences settings;

    public static Prefs getInstance() {

        // The first call needs Application.getContext to already return a context, since the
        // instance is built from it.
        if (instance == null)
            instance = new Prefs(Application.getContext());

        return instance;
    }

    private Prefs(Context context) {
        settings = context.getSharedPreferences(TTS_SETTING, Context.MODE_PRIVATE);
    }

    public void put(String key, float value) {
        // apply saves in the background, so a read right after sees the new value in memory but
        // the disk write may not be done.
        settings.edit().putFloat(key, value).apply();
    }

    public void put(String key, boolean value) {
        settings.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        settings.edit().putInt(key, value).apply();
    }

    public void put(String key, String value) {
        settings.edit().putString(key, value).apply();
    }

    public void put(String key, Set<String> value) {
        settings.edit().putStringSet(key, value).apply();
    }

    public float getFloat(String key) {
        return settings.getFloat(key, -1);
    }

    public boolean getBoolean(String key) {
        return settings.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return settings.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return settings.getInt(key, defValue);
    }

    public String getString(String key) {
        return settings.getString(key, null);
    }

    public Set<String> getSet(String key) {
        return settings.getStringSet(key, null);
    }


}
