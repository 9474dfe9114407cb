/*
 * Installs a process-wide uncaught exception handler that, on a crash, writes a trace file to
 * external storage and then passes the exception on to whichever handler was the default before
 * it. The trace file holds the crash time, app and device details, and the stack trace. init both
 * installs the handler and caches the package info that dumpPhoneInfo later reads. Every init call
 * uses the same lazily created instance.
 */
package com.dravaren.basesdk.logger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.dravaren.basesdk.common.utils.LogUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

class VTCrashHandler implements Thread.UncaughtExceptionHandler {
  private final static String TAG = VTCrashHandler.class.getSimpleName();

  private final static String PATH = Environment.getExternalStorageDirectory().getPath() + "/dravaren/crash-log/";
  private static final String FILE_NAME = "crash";

  private static final String FILE_NAME_SUFFIX = ".trace";

  private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

  /**
   * The default handler that init replaced. It stays null if none was set, and in that case
   * uncaughtException kills the process itself.
   */
  private Thread.UncaughtExceptionHandler mDefaultCrashHandler;

  /**
   * Cached by init. It is null if the package lookup failed, and then dumpPhoneInfo writes
   * nothing.
   */
  private PackageInfo mPackageInfo;

  private VTCrashHandler() {

  }

  static VTCrashHandler getInstance() {
    return VTCrashHandler.SingletonHolder.sInstance;
  }

  void init(Context context) {
    // The previous handler is saved before replacing it, so the normal crash flow still runs
    // afterwards.
    // Each SDK init runs this again; saving this handler as its own previous one would loop.
    if (Thread.getDefaultUncaughtExceptionHandler() != this) {
      mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
      // register current class as app's default exception handler
      Thread.setDefaultUncaughtExceptionHandler(this);
    }

    // This runs on every init, even when the handler is already installed, so the package info is
    // refreshed each time.
    PackageManager pm = context.getApplicationContext().getPackageManager();
    try {
      mPackageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    // take user-defined exception handle operation
    dumpExceptionToSDCard(e);

    // Print the exception information to LogCat
    e.printStackTrace();

    // Delegating lets the earlier handler finish the crash in its usual way; the process is killed
    // here only when there was none.
    if (mDefaultCrashHandler != null) {
      mDefaultCrashHandler.uncaughtException(t, e);
    } else {
      android.os.Process.killProcess(android.os.Process.myPid());
    }

  }

  private void dumpExceptionToSDCard(Throwable ex) {
    // Without mounted external storage no trace is written, but the exception still reaches the
    // default handler.
    if (!Environment.getExternalStorageState().equals(
        Environment.MEDIA_MOUNTED)) {
      LogUtils.i(TAG, "sdcard unmounted");
      return;
    }

    File dir = new File(PATH);
    // mkdirs also creates missing parent folders. Its result is not checked, so a failure appears
    // as an IOException when the file is opened.
    if (!dir.exists()) {
      dir.mkdirs();
    }

    long current = System.currentTimeMillis();
    String time = TIME_FORMAT.format(new Date(current));

    // Name is like crash_2024-01-02_03-04-05.trace; two crashes in the same second overwrite each
    // other.
    File file = new File(PATH, FILE_NAME + "_" + time + FILE_NAME_SUFFIX);
    try {
      // The file gets the time line, the phone info, a blank line and then the stack trace. Output
      // is buffered and reaches the file when close flushes it.
      PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
      pw.println(time);
      dumpPhoneInfo(pw);
      pw.println();
      ex.printStackTrace(pw);
      pw.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void dumpPhoneInfo(PrintWriter pw) {
    if (mPackageInfo == null) {
      return;
    }
    pw.print("App Version: ");
    // The version name and code are joined by an underscore, so name 1.2 with code 12 prints as
    // 1.2_12.
    pw.print(mPackageInfo.versionName);
    pw.print('_');
    pw.println(mPackageInfo.versionCode);

    // Android version
    pw.print("OS Version: ");
    pw.print(Build.VERSION.RELEASE);
    pw.print("_");
    pw.println(Build.VERSION.SDK_INT);

    // Vendor
    pw.print("Vendor: ");
    pw.println(Build.MANUFACTURER);

    // Model
    pw.print("Model: ");
    pw.println(Build.MODEL);

    // CPU Architecture
    pw.print("CPU ABI: ");
    pw.println(Build.CPU_ABI);
  }

  private static class SingletonHolder {
    /**
     * The holder class is initialized only on the first getInstance call, so the instance is
     * created lazily, and JVM class initialization makes that creation thread-safe.
     */
    private static final VTCrashHandler sInstance = new VTCrashHandler();
  }
}
