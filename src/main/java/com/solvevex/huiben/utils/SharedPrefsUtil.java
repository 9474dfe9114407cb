/*
 * Reads and writes a few app settings as typed values in one private SharedPreferences file,
 * opened through the application context. Each public getter or setter delegates to a typed
 * private helper, and setters use apply(), which updates memory at once and writes to disk in the
 * background. The license and auth-flag getters also look in a second file; when it holds the key
 * with a different value, they copy that value into the main file before returning it, so the
 * second file wins.
 */
package com.solvevex.huiben.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtil {

    /**
     * File used by every private helper; the file named in getLicense and getAppAuthFlag is only
     * read.
     */
    private static final String FILE_NAME = "dravaren-app";

    private static final String KEY_LICENSE = "license";
    private static final String KEY_APP_AUTH_FLAG = "appAuth";
    /**
     * Auth-flag key in the second file; the main file stores the flag under KEY_APP_AUTH_FLAG.
     */
    private static final String KEY_APP_AUTH_FLAG_OLD = "isAppAuth";
    private static final String KEY_ADVERT_SHOW_TICK = "advertShowTick";
    private static final String KEY_OPEN_EYE_MODE = "openEyeMode";
    private static final String KEY_OPEN_VIEW = "openView";
    private static final String KEY_ACTIVE_DATE_TIME = "activeDateTime";

    public static void setLicense(Context context, String license) {
        putString(context, KEY_LICENSE, license);
    }

    public static String getLicense(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("WTHUIBEN", context.MODE_PRIVATE);
        if(preferences.contains(KEY_LICENSE)) {
            String old_license = preferences.getString(KEY_LICENSE,"");
            // Writes only on a difference, so repeated calls do not rewrite. A value given to
            // setLicense is replaced here on the next call while the second file holds another
            // one.
            if(!old_license.equals(getString(context, KEY_LICENSE, ""))){
                putString(context, KEY_LICENSE, old_license);
            }
        }

        // Empty string when neither file has a license.
        return getString(context, KEY_LICENSE, "");
    }

    //旧存储文件中有老的认证标志时，以老的值为准同步到新的key值。
    public static boolean getAppAuthFlag(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("WTHUIBEN", context.MODE_PRIVATE);
        if(preferences.contains(KEY_APP_AUTH_FLAG_OLD)) {
            boolean old_appAuth = preferences.getBoolean(KEY_APP_AUTH_FLAG_OLD, false);
            // Compared against a default of false: if the main key is absent and the old flag is
            // false, nothing is written.
            if(old_appAuth!=getBoolean(context, KEY_APP_AUTH_FLAG, false)) {
                putBoolean(context, KEY_APP_AUTH_FLAG, old_appAuth);
           }
        }
        return getBoolean(context, KEY_APP_AUTH_FLAG, false);
    }
    public static void setAppAuthFlag(Context context, boolean flag) {
        putBoolean(context, KEY_APP_AUTH_FLAG, flag);
    }

    public static long getAdvertShowTick(Context context) {
        return getLong(context, KEY_ADVERT_SHOW_TICK, 0L);
    }
    public static void setAdvertShowTick(Context context, long tick) {
        putLong(context, KEY_ADVERT_SHOW_TICK, tick);
    }


    public static boolean getOpenEyeMode(Context context) {
        return getBoolean(context, KEY_OPEN_EYE_MODE, false);
    }
    public static void setOpenEyeMode(Context context, boolean open) {
        putBoolean(context, KEY_OPEN_EYE_MODE, open);
    }

    /**
     * 0 when never set.
     */
    public static int getOpenView(Context context) {
        return getInt(context, KEY_OPEN_VIEW, 0);
    }
    public static void setOpenView(Context context, int open) {
        putInt(context, KEY_OPEN_VIEW, open);
    }

    public static long getActiveDateTime(Context context) {
        return getLong(context, KEY_ACTIVE_DATE_TIME, 0L);
    }
    public static void setActiveDateTime(Context context, long tick) {
        putLong(context, KEY_ACTIVE_DATE_TIME, tick);
    }

    /**
     * Getters return defValue for a missing key; a key stored under another type makes
     * SharedPreferences throw ClassCastException.
     */
    private static String getString(Context context, String key, String defValue) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, context.MODE_PRIVATE)
                .getString(key, defValue);
    }
    private static void putString(Context context, String key, String value) {
        // apply() reports no result; a later get in the same process already sees the new value.
        context.getApplicationContext().getSharedPreferences(FILE_NAME, context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key, boolean defValue) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, context.MODE_PRIVATE)
                .getBoolean(key, defValue);
    }
    private static void putBoolean(Context context, String key, boolean value) {
        context.getApplicationContext().getSharedPreferences(FILE_NAME, context.MODE_PRIVATE)
                .edit().putBoolean(key, value).apply();
    }

    private static int getInt(Context context, String key, int defValue) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, context.MODE_PRIVATE)
                .getInt(key, defValue);
    }
    private static void putInt(Context context, String key, int value) {
        context.getApplicationContext().getSharedPreferences(FILE_NAME, context.MODE_PRIVATE)
                .edit().putInt(key, value).apply();
    }
    private static long getLong(Context context, String key, long defValue) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, context.MODE_PRIVATE)
                .getLong(key, defValue);
    }
    private static void putLong(Context context, String key, long value) {
        context.getApplicationContext().getSharedPreferences(FILE_NAME, context.MODE_PRIVATE)
                .edit().putLong(key, value).apply();
    }
}
