/*
 * Static helpers that store app settings, device name and address, profile values, last sync time,
 * permission flags and per-package notification colors in private SharedPreferences files. Each
 * public method fixes a file and key and hands off to a small private put, get or remove helper.
 * Every write goes through commit, which writes synchronously on the calling thread. When a key is
 * absent, reads return a fixed default: -1 for numbers, the text "NULL" for strings, and false or
 * true for booleans depending on the helper used.
 */
package com.samsung.android.app.scharm.util;

import android.content.Context;
import android.content.SharedPreferences;

/***
 * Shared Preferences 정보 Save / Load 하는 Class. Preference 모든 연산이 이곳에서 제어된다.
 *
 */
public class SharedPreferencesUtil {
    /**
     * Used for both int and long reads; getLong widens it to -1L.
     */
    private static final int DEFAULT_INT_VALUE = -1;
    /**
     * This is a four-letter string, not null, so detecting a missing value means comparing with
     * "NULL".
     */
    private static final String DEFAULT_STRING_VALUE = "NULL";
    private static final String FILE_NAME_SETTINGS = "settings";
    private static final String FILE_NAME_DEVICE_INFO = "device_info";
    /**
     * The name and the address are kept in separate files, so each can be removed without touching
     * the other.
     */
    private static final String FILE_NAME_DEVICE_INFO_NAME = "device_info_name";
    private static final String FILE_NAME_DEVICE_INFO_ADDR = "device_info_addr";
    private static final String FILE_NAME_PROFILE = "profile_info";
    private static final String FILE_NAME_TIME = "time";
    private static final String FILE_NAME_PERMISSION_CHECK = "permission_check";
    private static final String KEY_VERSION = "key_version";
    private static final String KEY_NOTIFICATION = "key_notification";
    private static final String KEY_SMART_LOCK = "key_smart_lock";
    private static final String KEY_DEVICE_NAME = "register_device_name";
    private static final String KEY_DEVICE_ADDR = "register_device_address";
    private static final String KEY_PROFILE_HEIGHT = "profile_height";
    private static final String KEY_PROFILE_WEIGHT = "profile_weight";
    private static final String KEY_PROFILE_GENDER = "profile_gender";
    private static final String KEY_TIME_LAST_SYNC = "last_sync_time";
    private static final String KEY_PERMISSION_CHECK = "permission";
    private static final String KEY_FIRST_TIME_ACCESS_NOTIFICATION = "key_first_time_access_noti";
    public static final String KEY_CALL_PERMISSIONS = "key_call_permissions";
    public static final String KEY_LOCATION_PERMISSIONS = "key_location_permissions";
    private static final String HEALTH_MANAGER_CAPA_EXCHANGE_STATUS = "preference_health_manager_capa_exchange_status";
    private static final String HEALTH_DEVICE_CAPA_EXCHANGE_STATUS = "preference_health_device_capa_exchange_status";
    private static final String KEY_SHOW_DIALOG_NOTIFICATION_EOS = "show_dialog_notification_eos";

    public static void saveApplicationVersion(Context context, String version) {
        putString(context, FILE_NAME_SETTINGS, KEY_VERSION, version);
    }

    public static String loadApplicationVersion(Context context) {
        return getString(context, FILE_NAME_SETTINGS, KEY_VERSION);
    }

    public static void saveNotificationSetting(Context context, boolean enable) {
        putBoolean(context, FILE_NAME_SETTINGS, KEY_NOTIFICATION, enable);
    }

    /**
     * An absent key reads as false, so notifications count as off until saved.
     */
    public static boolean loadNotificationSetting(Context context) {
        return getBooleanDefaultAsFalse(context, FILE_NAME_SETTINGS, KEY_NOTIFICATION);
    }

    public static void saveFirstTimeAccessNotification(Context context, boolean value){
        putBoolean(context, FILE_NAME_SETTINGS, KEY_FIRST_TIME_ACCESS_NOTIFICATION, value);
    }

    /**
     * Defaults to true, so a fresh install reports first access until false is saved.
     */
    public static boolean loadFirstTimeAccessNotification(Context context){
        return getBooleanDefaultAsTrue(context, FILE_NAME_SETTINGS, KEY_FIRST_TIME_ACCESS_NOTIFICATION);
    }

    public static void saveSmartLockSetting(Context context, boolean enable) {
        putBoolean(context, FILE_NAME_SETTINGS, KEY_SMART_LOCK, enable);
    }

    public static boolean loadSmartLockSetting(Context context) {
        return getBooleanDefaultAsFalse(context, FILE_NAME_SETTINGS, KEY_SMART_LOCK);
    }

    public static void saveDeviceName(Context context, String deviceName) {
        putString(context, FILE_NAME_DEVICE_INFO_NAME, KEY_DEVICE_NAME, deviceName);
    }

    public static String loadDeviceName(Context context) {
        return getString(context, FILE_NAME_DEVICE_INFO_NAME, KEY_DEVICE_NAME);
    }

    /**
     * Removes the name key outright and commits.
     */
    public static void removeDeviceName(Context context, String deviceName) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(FILE_NAME_DEVICE_INFO_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(KEY_DEVICE_NAME);
        prefs.commit();
    }

    public static void saveDeviceAddr(Context context, String addr) {
        putString(context, FILE_NAME_DEVICE_INFO_ADDR, KEY_DEVICE_ADDR, addr);
    }

    public static String loadDeviceAddress(Context context) {
        return getString(context, FILE_NAME_DEVICE_INFO_ADDR, KEY_DEVICE_ADDR);
    }

    public static void removeDeviceAddr(Context context, String addr) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(FILE_NAME_DEVICE_INFO_ADDR, Context.MODE_PRIVATE).edit();
        prefs.remove(KEY_DEVICE_ADDR);
        prefs.commit();
    }

    /**
     * Each value is committed on its own, so the three writes are separate disk operations.
     */
    public static void saveProfile(Context context, int height, int weight, int gender) {
        putInt(context, FILE_NAME_PROFILE, KEY_PROFILE_HEIGHT, height);
        putInt(context, FILE_NAME_PROFILE, KEY_PROFILE_WEIGHT, weight);
        putInt(context, FILE_NAME_PROFILE, KEY_PROFILE_GENDER, gender);
    }

    /**
     * The caller supplies the default here, unlike the fixed defaults of most loaders.
     */
    public static int loadProfileHeight(Context context, int defaultValue) {
        return getIntByDefault(context, FILE_NAME_PROFILE, KEY_PROFILE_HEIGHT, defaultValue);
    }

    public static int loadProfileWeight(Context context, int defaultValue) {
        return getIntByDefault(context, FILE_NAME_PROFILE, KEY_PROFILE_WEIGHT, defaultValue);
    }

    public static int loadProfileGender(Context context, int defaultValue) {
        return getIntByDefault(context, FILE_NAME_PROFILE, KEY_PROFILE_GENDER, defaultValue);
    }

    public static void saveLastSyncTime(Context context, long syncTime) {
        putLong(context, FILE_NAME_TIME, KEY_TIME_LAST_SYNC, syncTime);
    }

    /**
     * Returns -1 when no sync time has been stored.
     */
    public static long loadLastSyncTime(Context context) {
        return getLong(context, FILE_NAME_TIME, KEY_TIME_LAST_SYNC);
    }

    /**
     * preferenceName selects the file and the package name is the key, so each color file holds
     * one entry per package. NotificationUtil reads only the keys of the "BLUE" file, not the
     * stored value.
     */
    public static void saveNotificationColor(Context context, String preferenceName, String packageName, String color) {
        putString(context, preferenceName, packageName, color);
    }

    /**
     * Removing the key is what clears a package's blue mark on NotificationUtil's next rebuild.
     */
    public static void removeNotificationColor(Context context, String preferenceName, String packageName) {
        removeString(context, preferenceName, packageName);
    }

    /**
     * Here preferenceName is used as the key inside the permission_check file, not as a file name.
     */
    public static void saveFirstTimeOfCheckRuntimePermission(Context context,
            String preferenceName, boolean value) {
        putBoolean(context, FILE_NAME_PERMISSION_CHECK, preferenceName, value);
    }

    public static boolean loadFirstTimeOfCheckRuntimePermission(Context context,
            String preferenceName) {
        // Defaults to true, so a key never saved counts as the first check.
        return getBooleanDefaultAsTrue(context, FILE_NAME_PERMISSION_CHECK, preferenceName);
    }

    /**
     * commit writes before returning and yields a success flag, which these helpers do not return.
     */
    private static void putInt(Context context, String preferenceName, String key, int value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
        prefs.putInt(key, value);
        prefs.commit();
    }

    private static void putString(Context context, String preferenceName, String key, String value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
        prefs.putString(key, value);
        prefs.commit();
    }

    private static void putBoolean(Context context, String preferenceName, String key, boolean value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
        prefs.putBoolean(key, value);
        prefs.commit();
    }

    private static void putLong(Context context, String preferenceName, String key, long value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
        prefs.putLong(key, value);
        prefs.commit();
    }

    /**
     * Works for a key of any type, because remove does not look at the stored type.
     */
    private static void removeString(Context context, String preferenceName, String key) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
        prefs.remove(key);
        prefs.commit();
    }

    /**
     * The typed getters throw ClassCastException when a key exists with a different type, so each
     * key must be written and read with the same type.
     */
    private static int getInt(Context context, String preferenceName, String key) {
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getInt(key, DEFAULT_INT_VALUE);
    }

    private static long getLong(Context context, String preferenceName, String key) {
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getLong(key, DEFAULT_INT_VALUE);
    }

    private static int getIntByDefault(Context context, String preferenceName, String key, int defaultValue) {
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    /**
     * Returns the "NULL" text, not null, when the key is missing.
     */
    private static String getString(Context context, String preferenceName, String key) {
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getString(key, DEFAULT_STRING_VALUE);
    }

    private static boolean getBooleanDefaultAsFalse(Context context, String preferenceName, String key) {
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    private static boolean getBooleanDefaultAsTrue(Context context, String preferenceName, String key) {
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getBoolean(key, true);
    }

    /**
     * Defaults to true, so the exchange counts as needed until it is set false.
     */
    public static boolean getNeedToHealthManagerCapaExchange(Context context) {
        return getBooleanDefaultAsTrue(context, FILE_NAME_SETTINGS, HEALTH_MANAGER_CAPA_EXCHANGE_STATUS);
    }

    public static void setNeedToHealthManagerCapaExchange(Context context, boolean value) {
        putBoolean(context, FILE_NAME_SETTINGS, HEALTH_MANAGER_CAPA_EXCHANGE_STATUS, value);
    }

    /**
     * Same default-true rule as the manager flag, kept under its own key.
     */
    public static boolean getNeedToHealthDeviceCapaExchange(Context context) {
        return getBooleanDefaultAsTrue(context, FILE_NAME_SETTINGS, HEALTH_DEVICE_CAPA_EXCHANGE_STATUS);
    }

    public static void setNeedToHealthDeviceCapaExchange(Context context, boolean value) {
        putBoolean(context, FILE_NAME_SETTINGS, HEALTH_DEVICE_CAPA_EXCHANGE_STATUS, value);
    }

    public static void setKeyShowDialogNotificationEOS(Context context, boolean value) {
        putBoolean(context, FILE_NAME_SETTINGS, KEY_SHOW_DIALOG_NOTIFICATION_EOS, value);
    }

    /**
     * Defaults to true, so the dialog counts as due until it is set false.
     */
    public static boolean getKeyShowDialogNotificationEOS(Context context) {
        return getBooleanDefaultAsTrue(context, FILE_NAME_SETTINGS, KEY_SHOW_DIALOG_NOTIFICATION_EOS);
    }
}
