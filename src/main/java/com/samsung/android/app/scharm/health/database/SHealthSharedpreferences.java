package com.samsung.android.app.scharm.health.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over two private preference files: "sync_time" holds the last sync time and
 * "profile_info" holds height, weight and gender as ints.
 */
public class SHealthSharedpreferences {

    private static final String FILE_NAME_SYNC = "sync_time";
    private static final String KEY_SYNC_TIME = "last_sync_time";

    private static final String FILE_NAME_PROFILE = "profile_info";
    private static final String KEY_PROFILE_HEIGHT = "profile_height";
    private static final String KEY_PROFILE_WEIGHT = "profile_weight";
    private static final String KEY_PROFILE_GENDER = "profile_gender";
    /**
     * The age key is declared but no method here reads or writes it.
     */
    private static final String KEY_PROFILE_AGE = "profile_age";

    /**
     * Fallback for getInt when the key is absent; -1 lets callers tell "never saved" from a stored
     * zero.
     */
    private static final int DEFAULT_INT_VALUE = -1;

    /**
     * Save sync time
     * @param context
     * @param syncTime
     */
    public static void saveLastSyncTime(Context context, long syncTime) {
        // Written with commit(), so the value is on disk when this returns.
        SHealthSharedpreferences.putLong(context, FILE_NAME_SYNC, KEY_SYNC_TIME, syncTime);
    }

    /**
     * Load sync time
     * @param context
     * @return
     */
    public static long loadLastSyncTime(Context context) {
        // Returns 0 when no sync time has been saved yet, so callers should treat 0 as "never
        // synced".
        return SHealthSharedpreferences.getLong(context, FILE_NAME_SYNC, KEY_SYNC_TIME);
    }

    /**
     * Save profile info
     * @param context
     */
    public static void saveProfile(Context context, int height, int weight, int gender) {
        // Each field goes through its own edit and commit, so three separate disk writes happen; a
        // failure midway can leave the profile partly updated.
        SHealthSharedpreferences.putInt(context, FILE_NAME_PROFILE, KEY_PROFILE_HEIGHT, height);
        SHealthSharedpreferences.putInt(context, FILE_NAME_PROFILE, KEY_PROFILE_WEIGHT, weight);
        SHealthSharedpreferences.putInt(context, FILE_NAME_PROFILE, KEY_PROFILE_GENDER, gender);
    }

    /**
     * Load profile height info
     * @param context
     * @return
     */
    public static int loadProfileHeight(Context context, int defaultValue) {
        // The caller picks the fallback, so an absent height returns exactly defaultValue rather
        // than -1.
        return SHealthSharedpreferences.getIntByDefault(context, FILE_NAME_PROFILE,
                KEY_PROFILE_HEIGHT, defaultValue);
    }

    /**
     *  Load profile weight info
     * @param context
     * @return
     */
    public static int loadProfileWeight(Context context, int defaultValue) {
        return SHealthSharedpreferences.getIntByDefault(context, FILE_NAME_PROFILE,
                KEY_PROFILE_WEIGHT, defaultValue);
    }

    /**
     * Load profile gender info
     * -
     * @param context
     * @return
     */
    public static int loadProfileGender(Context context, int defaultValue) {
        return SHealthSharedpreferences.getIntByDefault(context, FILE_NAME_PROFILE,
                KEY_PROFILE_GENDER, defaultValue);
    }

    /**
     * Put an int in the shared preferences file with the given name {@code key}.
     * -
     * @param context
     * @param fileName
     * @param key
     * @param value The new value for the preference
     */
    private static void putInt(Context context, String fileName, String key, int value) {
        // MODE_PRIVATE keeps the file readable only by this app's uid.
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        // commit() is synchronous and its boolean result is ignored, so a failed write goes
        // unnoticed.
        editor.commit();
    }

    /**
     * Retrieves an int value from the shared preferences.
     * -
     * @param context
     * @param fileName
     * @param key The name of the pref to retrieve.
     * @return The value of the pref if it exists.
     */
    private static int getInt(Context context, String fileName, String key) {
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Absent keys give DEFAULT_INT_VALUE (-1); a stored value of -1 cannot be told apart from
        // a missing one.
        return pref.getInt(key, DEFAULT_INT_VALUE);
    }

    /**
     * Retrieves an int value from the shared preferences.
     * -
     * @param context
     * @param fileName
     * @param key The name of the pref to retrieve.
     * @return The value of the pref if it exists.
     */
    private static int getIntByDefault(Context context, String fileName, String key, int defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }

    /**
     * Put an long in the shared preferences file with the given name {@code key}.
     * -
     * @param context
     * @param fileName
     * @param key
     * @param value The new value for the preference
     */
    private static void putLong(Context context, String fileName, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Retrieves an long value from the shared preferences.
     * -
     * @param context
     * @param fileName
     * @param key The name of the pref to retrieve.
     * @return The value of the pref if it exists.
     */
    private static long getLong(Context context, String fileName, String key) {
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // The 0L default is what loadLastSyncTime reports before the first save.
        return pref.getLong(key, 0L);
    }
}
