/*
 * Per-module logger whose five level methods each check that the logger is debuggable and that the
 * configured level reaches their own. If so, they prefix the message with the caller's method name
 * and line, send it to Logcat under a module-qualified tag, and queue the same text for the shared
 * file dumper. Instances come only from Builder. A higher configured level lets more through: at
 * LEVEL_INFO (3), i, w and e log while d and v do not, and the default level of 0 logs nothing.
 * Formatting reuses one StringBuilder per thread.
 */
package com.dravaren.basesdk.logger;

import android.annotation.SuppressLint;
import android.util.Log;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import java.util.Formatter;

public class VTLogger {

  /**
   * Smaller values are more severe. Each method logs when the configured level is at or above its
   * own constant.
   */
  public static final int LEVEL_ERROR = 1;
  public static final int LEVEL_WARN = 2;
  public static final int LEVEL_INFO = 3;
  public static final int LEVEL_DEBUG = 4;
  public static final int LEVEL_VERBOSE = 5;
  private String appID;
  private String moduleName;
  private boolean debuggable;
  private int level;

  /**
   * One formatter per thread, created on first use, so concurrent callers never share a
   * StringBuilder.
   */
  private final ThreadLocal<ReusableFormatter> thread_local_formatter = new ThreadLocal<ReusableFormatter>() {
    @Override
    protected ReusableFormatter initialValue() {
      return new ReusableFormatter();
    }
  };

  /**
   * The process-wide dumper. It drops records unless it has been started and its file opened.
   */
  private LogDumper logDumper;

  private VTLogger() {
    // appID starts empty, so if setAppID is never called the dump line gets an empty app field.
    appID = "";
    logDumper = LogDumper.getInstance();
  }

  public void i(StackTraceElement stackTraceElement, String tag, String msg) {
    if (debuggable && level >= LEVEL_INFO) {
      String log = generateMsg(stackTraceElement, msg);
      Log.i(generateLogcatTag(moduleName, tag), log);
      // The file record gets the raw tag rather than the module-prefixed Logcat tag, and the
      // current thread id fills the tid field of the line.
      logDumper.recordLog(appID, android.os.Process.myTid(), tag, log, "I", null);
    }
  }

  public void v(StackTraceElement stackTraceElement, String tag, String msg) {
    if (debuggable && level >= LEVEL_VERBOSE) {
      String log = generateMsg(stackTraceElement, msg);
      Log.v(generateLogcatTag(moduleName, tag), log);
      logDumper.recordLog(appID, android.os.Process.myTid(), tag, log, "V", null);
    }
  }

  public void d(StackTraceElement stackTraceElement, String tag, String msg) {
    if (debuggable && level >= LEVEL_DEBUG) {
      String log = generateMsg(stackTraceElement, msg);
      Log.d(generateLogcatTag(moduleName, tag), log);
      logDumper.recordLog(appID, android.os.Process.myTid(), tag, log, "D", null);
    }
  }

  public void w(StackTraceElement stackTraceElement, String tag, String msg) {
    if (debuggable && level >= LEVEL_WARN) {
      String log = generateMsg(stackTraceElement, msg);
      Log.w(generateLogcatTag(moduleName, tag), log);
      logDumper.recordLog(appID, android.os.Process.myTid(), tag, log, "W", null);
    }
  }

  public void e(StackTraceElement stackTraceElement, String tag, String msg) {
    if (debuggable && level >= LEVEL_ERROR) {
      String log = generateMsg(stackTraceElement, msg);
      Log.e(generateLogcatTag(moduleName, tag), log);
      logDumper.recordLog(appID, android.os.Process.myTid(), tag, log, "E", null);
    }
  }

  @SuppressLint("DefaultLocale")
  private String generateMsg(StackTraceElement stackTraceElement, String msg) {
    String className = stackTraceElement.getClassName();
    className = className.substring(className.lastIndexOf(".") + 1);
    String log = format("%s(Line:%d) %s", stackTraceElement.getMethodName(), stackTraceElement
        .getLineNumber(), msg);
    return log;
  }

  private String generateLogcatTag(@Nullable String moduleName, @NonNull String tag) {
    // A null module name leaves the tag unchanged; module net with tag Api gives net-Api.
    if (moduleName != null) {
      return moduleName + "-" + tag;
    }
    return tag;
  }

  /**
   * 返回当前线程调用栈中第4层的StackTraceElement。
   */
  public static StackTraceElement getCallerStackTraceElement() {
    // The frame picked depends on the call depth between this method and the code of interest.
    // Adding or removing a wrapper layer shifts which caller is returned.
    return Thread.currentThread().getStackTrace()[4];
  }

  public static class Builder {
    private VTLogger logger;

    public Builder() {
      // The logger is created up front and each setter writes straight into it. build returns that
      // same object, so setters called after build still change it.
      logger = new VTLogger();
    }

    public Builder setDebuggable(boolean debuggable) {
      logger.debuggable = debuggable;
      return this;
    }

    public Builder setLogLevel(int logLevel) {
      logger.level = logLevel;
      return this;
    }

    public Builder setAppID(String appID) {
      logger.appID = appID;
      return this;
    }

    public Builder setModuleName(String moduleName) {
      logger.moduleName = moduleName;
      return this;
    }

    public VTLogger build() {
      return logger;
    }
  }

  /**
   * 使用StringBuilder的线程局部变量来format日志，生成字符串，减少对象分配。
   */
  public String format(String format, Object... args) {
    ReusableFormatter formatter = thread_local_formatter.get();
    // initialValue gives each thread its own formatter on first get, so get does not return null
    // here.
    return formatter != null ? formatter.format(format, args) : "";
  }

  private class ReusableFormatter {
    private Formatter formatter;
    private StringBuilder builder;

    public ReusableFormatter() {
      builder = new StringBuilder();
      formatter = new Formatter(builder);
    }

    public String format(String format, Object... args) {
      // The Formatter appends into builder. Copying out the text and then clearing builder leaves
      // it empty for the next call on this thread.
      formatter.format(format, args);
      String res = builder.toString();
      builder.setLength(0);
      return res;
    }
  }
}
