// Stand-in for the push SDK's preferences helper (com.pelrivo.breakingpush.utils, a separate
// library of the maker that no registry serves). Own code, only the members the app and the
// BreakingPush stand-in use.
package com.pelrivo.breakingpush.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The push SDK's own preferences on the device ("breakingpush" file). Its configuration values
 * are plain string keys here, so a value put under "dk" is the configuration "dk".
 */
public class PreferencesHelper {

    public static final String PREFERENCES_NAME = "breakingpush";

    private final SharedPreferences mPreferences;

    private PreferencesHelper(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static PreferencesHelper with(Context context) {
        return new PreferencesHelper(context);
    }

    /**
     * @return the stored string, null when the key is not set
     */
    public String getString(String key) {
        return mPreferences.getString(key, null);
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    /**
     * @return a copy of the stored set, empty when the key is not set
     */
    public Set<String> getStringSet(String key) {
        return new HashSet<>(mPreferences.getStringSet(key, new HashSet<>()));
    }

    public void putStringSet(String key, Set<String> values) {
        mPreferences.edit().putStringSet(key, new HashSet<>(values)).apply();
    }
}
