package com.dravaren.vtbrsdk.utils;

import com.dravaren.basesdk.logger.VTLogger;

/**
 * Static facade over the reading SDK's logger (the base SDK's {@link VTLogger}); it logs from debug
 * level up, verbose lines are dropped.
 */
public class LogUtils {
    private static VTLogger logger = new VTLogger.Builder()
            .setDebuggable(true)
            .setLogLevel(VTLogger.LEVEL_DEBUG)
            .setAppID("com.dravaren.vtbrsdk")
            .build();

    public static void v(String tag, String msg) {
        logger.v(caller(), tag, msg);
    }

    public static void d(String tag, String msg) {
        logger.d(caller(), tag, msg);
    }

    public static void i(String tag, String msg) {
        logger.i(caller(), tag, msg);
    }

    public static void w(String tag, String msg) {
        logger.w(caller(), tag, msg);
    }

    public static void e(String tag, String msg) {
        logger.e(caller(), tag, msg);
    }

    /**
     * VTLogger takes the 5th stack element: on the JVM that is getStackTrace, VTLogger, this
     * method, the public wrapper above, then the logging site. Called straight from a wrapper, the
     * 5th element would lie beyond the stack of a thread whose own run() logs.
     */
    private static StackTraceElement caller() {
        return VTLogger.getCallerStackTraceElement();
    }
}
