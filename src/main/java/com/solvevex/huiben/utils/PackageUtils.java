package com.solvevex.huiben.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    private static final String TAG = PackageUtils.class.getSimpleName();

    /**
     * @return the app's versionName, or "" if it cannot be read
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "exception: " + e.getMessage());
            return "";
        }
    }
}
