package com.dravaren.basesdk.logger;

import android.content.Context;

/**
 * Singleton entry point for logging; starting it installs the crash handler and starts the log
 * dumper, stopping it stops the dumper.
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
    logDumper.start();
  }

  public void stop() {
    logDumper.stop();
  }

  public static class SingletonHolder {
    private static final LoggerService sInstance = new LoggerService();
  }
}
