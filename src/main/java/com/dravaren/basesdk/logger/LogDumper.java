package com.dravaren.basesdk.logger;

import android.os.Environment;

import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.basesdk.common.utils.IOUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton that writes log lines to a timestamped file under ROOT; lines are written only between
 * start() and stop(). Each SDK init starts it again, so only the first start opens a file and the
 * last matching stop closes it.
 */
class LogDumper {
  private static final String ROOT = Environment.getExternalStorageDirectory().getPath() + "/dravaren/";

  private ExecutorService executorService;
  private static final String LOG_FORMAT = "%s %d-%d/%s: %s/%s %s";
  private static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

  private FileWriter fileWriter = null;
  private int starts = 0;

  private LogDumper() {
  }

  static LogDumper getInstance() {
    return SingletonHolder.sInstance;
  }

  synchronized void start() {
    if (starts++ > 0) {
      return;
    }
    // Pruning runs before the new file is created, so up to five older entries survive plus the
    // one opened here.
    clearLogDirs();

    // A single-thread executor so queued writes keep their submission order.
    executorService = Executors.newSingleThreadExecutor();
    long curTime = System.currentTimeMillis();
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    // File name is the start time to the second, e.g. 20240102030405.log; a second start in the
    // same second appends to that file.
    String fileName = String.format("%s.log", format.format(new Date(curTime)));
    File file = new File(ROOT, fileName);
    if (!file.exists()) {
      FileUtils.createFile(file.getPath());
    }
    try {
      // Append mode keeps existing content when the same name is reused; on failure fileWriter
      // stays null.
      fileWriter = new FileWriter(file, true);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  synchronized void stop() {
    if (--starts > 0) {
      return;
    }
    // Throws NullPointerException if start() was never called or stop() already ran.
    executorService.shutdown();
    executorService = null;
    if (fileWriter != null) {
      IOUtils.close(fileWriter);
    }
  }

  // Writes one line as: time pid-tid/appID: level/tag msg
  private void writeLogLine(int tid, String appID, String level, String tag, String msg) {
    // LOG_TIME_FORMAT is a shared SimpleDateFormat, which is not thread-safe, so calls need to
    // stay on one thread.
    String time = LOG_TIME_FORMAT.format(new Date());
    try {
      String logLine = String.format(LOG_FORMAT, time, android.os.Process.myPid(), tid, appID, level, tag, msg);
      fileWriter.write(logLine);
      fileWriter.write("\r\n");
      fileWriter.flush();
    } catch (IOException e) {
      // Write errors are dropped so logging never throws into the caller.
      return;
    }
  }

  // Keeps the 5 newest entries under ROOT and deletes the rest
  private void clearLogDirs() {
    List<File> logs = FileUtils.sortByTimeDescend(ROOT);
    if (logs == null) {
      return;
    }
    final int MAX_LOG_FILES = 5;
    // The list is newest first, so indexes 0 to 4 are kept and everything from index 5 is deleted.
    for (int i = 0; i < logs.size(); i++) {
      if (i < MAX_LOG_FILES) {
        continue;
      } else {
        logs.get(i).delete();
      }
    }
  }

  synchronized void recordLog(String appID, int tid, String tag, String msg, String level, Throwable throwable) {
    // Dropped while stopped, or when the file could not be opened.
    if (executorService != null && fileWriter != null) {
      executorService.execute(() -> writeLogLine(tid, appID, level, tag, msg));
    }
  }

  private static class SingletonHolder {
    private static final LogDumper sInstance = new LogDumper();
  }
}
