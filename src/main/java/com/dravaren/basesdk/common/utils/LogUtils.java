/*
 * Static logging facade: each level method forwards the tag and message, plus the caller's stack
 * trace element, to one shared VTLogger.
 */
package com.dravaren.basesdk.common.utils;

import android.util.Log;

import com.dravaren.basesdk.logger.VTLogger;

public class LogUtils {
    /**
     * Built once when the class loads, with debuggable off, log level Log.WARN and the SDK package
     * as app ID.
     */
    private static VTLogger logger = new VTLogger.Builder()
            .setDebuggable(false)
            .setLogLevel(Log.WARN)
            .setAppID("com.dravaren.basesdk")
            .build();

    public static void i(String tag, String msg){
        logger.i(VTLogger.getCallerStackTraceElement(), tag, msg);
    }

    public static void v(String tag, String msg){
        logger.v(VTLogger.getCallerStackTraceElement(), tag, msg);
    }

    public static void d(String tag, String msg){
        logger.d(VTLogger.getCallerStackTraceElement(), tag, msg);
    }

    public static void w(String tag, String msg){
        logger.w(VTLogger.getCallerStackTraceElement(), tag, msg);
    }

    public static void e(String tag, String msg){
        logger.e(VTLogger.getCallerStackTraceElement(), tag, msg);
    }
}
