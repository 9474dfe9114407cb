package com.dravaren.basesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values of the base SDK kept in its own shared preferences file.
 */
public class SharedPrefsUtils {
    private static final String PREFS_NAME = "vt_basesdk";
    private static final String KEY_DEVICE_ID = "deviceId";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saved once the login server has accepted the device.
     */
    public static void setDeviceID(Context context, String deviceId) {
        getPrefs(context).edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    /**
     * @return the device id of the last accepted login, or null if none was
     */
    public static String getDeviceID(Context context) {
        return getPrefs(context).getString(KEY_DEVICE_ID, null);
    }
}
