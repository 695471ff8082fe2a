/*
 * Thin static wrappers over the default SharedPreferences of the given context. Every call looks
 * the preferences up again, and every write goes through apply.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences.
 */
public final class SettingsHelper {

    private SettingsHelper() {
    }

    private static SharedPreferences getPreferences(Context context) {
        // The default preferences belong to the app package, so any Context of the app reaches the
        // same file.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * contains
     * @return true when the key is set
     */
    public static boolean contains(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    /**
     * set: stores a boolean.
     */
    public static void set(Context context, String key, boolean value) {
        // apply changes memory at once and writes to disk in the background; it reports no success
        // or failure.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * set: stores a string.
     */
    public static void set(Context context, String key, String value) {
        // Storing null through this setter removes the key, per
        // SharedPreferences.Editor.putString.
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * getString
     * @return the stored string, or defaultValue when the key is not set
     */
    public static String getString(Context context, String key, String defaultValue) {
        // A key stored with another type, such as through the boolean setter, makes getString
        // throw ClassCastException.
        return getPreferences(context).getString(key, defaultValue);
    }
}
