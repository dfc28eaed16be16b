/*
 * Wraps one private shared-preferences file of the app in static getters and setters. Each call
 * looks the file up again through the library context, so that context must be set before first
 * use. Writes use apply, so reads see the new value at once while the disk write happens in the
 * background.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Values the library keeps on the device between runs (shared preferences of the app).
 */
public final class KeyValueStore {
    private static final String PREFERENCES_NAME = "wp_key_value_store";

    private KeyValueStore() {
    }

    private static SharedPreferences prefs() {
        // MODE_PRIVATE keeps the file readable only by this app. A null library context makes this
        // call throw.
        return MyChartManager.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static Set<String> getStringSet(String key) {
        // Returns null when the key is absent. Each typed getter throws ClassCastException if the
        // key holds a value of another type.
        return prefs().getStringSet(key, null);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public static void put(String key, String value) {
        // Removing the key instead of storing null lets later reads fall back to their default.
        if (value == null) {
            remove(key);
        } else {
            prefs().edit().putString(key, value).apply();
        }
    }

    public static void put(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void put(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putStringSet(String key, Set<String> value) {
        prefs().edit().putStringSet(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
