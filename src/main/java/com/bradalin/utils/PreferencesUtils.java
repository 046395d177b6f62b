/*
 * Reads long values from the app's default shared preferences; a missing key gives the default
 * that the caller supplies.
 */
package com.bradalin.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's shared preferences.
 */
public class PreferencesUtils {
    public static long getLong(Context context, String key, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
    }
}
