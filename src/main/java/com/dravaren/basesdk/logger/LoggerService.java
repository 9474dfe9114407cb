package com.dravaren.basesdk.logger;

import android.content.Context;

/**
 * Singleton entry point for logging; starting it installs the crash handler.
 */
public class LoggerService {
  private LogDumper logDumper;
  private VTCrashHandler crashHandler;

  private LoggerService() {
    logDumper = LogDumper.getInstance();
    crashHandler = VTCrashHandler.getInstance();
  }

  public static LoggerService getInstance() {
    return SingletonHolder.sInstance;
  }

  public void start(Context context) {
    crashHandler.init(context);
  }

  public void stop() {
  }

  public static class SingletonHolder {
    private static final LoggerService sInstance = new LoggerService();
  }
}
