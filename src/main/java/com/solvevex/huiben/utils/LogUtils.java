package com.solvevex.huiben.utils;

import com.dravaren.basesdk.logger.VTLogger;

/**
 * Static facade over the app's logger.
 */
public class LogUtils {
    private static VTLogger logger = new VTLogger.Builder()
            .setDebuggable(true)
            .setLogLevel(VTLogger.LEVEL_DEBUG)
            .setAppID("com.solvevex.huiben")
            .build();

    // The caller's stack element is captured here, so these wrappers must be called directly
    // from the logging site.
    public static void i(String tag, String msg) {
        logger.i(VTLogger.getCallerStackTraceElement(), tag, msg);
    }

    public static void d(String tag, String msg) {
        logger.d(VTLogger.getCallerStackTraceElement(), tag, msg);
    }

    public static void w(String tag, String msg) {
        logger.w(VTLogger.getCallerStackTraceElement(), tag, msg);
    }

    public static void e(String tag, String msg) {
        logger.e(VTLogger.getCallerStackTraceElement(), tag, msg);
    }
}
