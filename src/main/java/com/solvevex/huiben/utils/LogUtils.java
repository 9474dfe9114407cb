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

    // These wrappers must be called directly from the logging site.
    public static void i(String tag, String msg) {
        logger.i(caller(), tag, msg);
    }

    public static void d(String tag, String msg) {
        logger.d(caller(), tag, msg);
    }

    public static void w(String tag, String msg) {
        logger.w(caller(), tag, msg);
    }

    public static void e(String tag, String msg) {
        logger.e(caller(), tag, msg);
    }

    /**
     * VTLogger takes the 5th stack element: on the JVM that is getStackTrace, VTLogger, this
     * method, the public wrapper above, then the logging site.
     */
    private static StackTraceElement caller() {
        return VTLogger.getCallerStackTraceElement();
    }
}
