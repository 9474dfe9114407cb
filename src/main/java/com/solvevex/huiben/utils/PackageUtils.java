package com.solvevex.huiben.utils;

import android.content.Context;

import com.dravaren.basesdk.utils.DeviceUtils;

public class PackageUtils {

    /**
     * @return the app's versionName, or "" if it cannot be read
     */
    public static String getVersionName(Context context) {
        return DeviceUtils.getAPPLocalVersion(context);
    }
}
