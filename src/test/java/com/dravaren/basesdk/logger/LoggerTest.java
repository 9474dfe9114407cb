/*
 * Robolectric tests of the SDK's crash and log handling. The crash test installs its own default
 * handler, starts the SDK twice, then checks that one crash trace is written and the exception
 * reaches that handler once. The log test checks which levels each LogUtils facade keeps, that
 * messages carry the logging method and line, and that the app's line reaches a log file.
 */
package com.dravaren.basesdk.logger;

import android.app.Application;
import android.os.Environment;

import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.solvevex.huiben.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void uncaughtExceptionIsWrittenToTheCrashFileAndPassedOn() throws Exception {
        Application app = TestSupport.device();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // This handler is set before init, so the SDK's handler installed after it can pass the
        // crash on; passedOn counts those hand-offs.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            new VTBRSDKManager(app).init();
            new VTBRSDKManager(app).init();   // a second screen starts the SDK again
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom in the reader");
            });
            crashing.start();
            crashing.join();
        } finally {
            // Restored in finally so that later tests keep the runner's own handler even when this
            // test fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Two inits must still lead to exactly one hand-off, not a chained second report.
        assertEquals(1, passedOn.size());
        List<String> traces = new ArrayList<>();
        // The crash directory is read by reflection from VTCrashHandler's static PATH. The name
        // and text filter skips traces left by other tests or runs.
        for (File file : new File((String) ReflectionHelpers.getStaticField(VTCrashHandler.class, "PATH")).listFiles()) {
            String text = new String(Files.readAllBytes(file.toPath()));
            if (file.getName().matches("crash_.*\\.trace") && text.contains("IllegalStateException: boom in the reader")) {
                traces.add(text);
            }
        }
        assertEquals(1, traces.size());
        assertTrue(traces.get(0), traces.get(0).contains("App Version: 3.1.0"));
    }

    @Test
    public void logFileCanBeCreatedFromAFileNameAlone() {
        File file = FileUtils.createFile("LoggerTest-" + System.nanoTime() + ".log");
        try {
            assertTrue(file.isFile());
        } finally {
            file.delete();
        }
    }

    @Test
    public void loggersWriteTheLoggingSiteAndKeepOnlyTheirLevels() {
        new VTBRSDKManager(TestSupport.device()).init();   // what the reading screen starts
        com.dravaren.vtbrsdk.utils.LogUtils.d("LoggerTest", "sdk debug");
        com.dravaren.vtbrsdk.utils.LogUtils.v("LoggerTest", "sdk verbose");
        com.solvevex.huiben.utils.LogUtils.i("LoggerTest", "app info");
        com.dravaren.basesdk.common.utils.LogUtils.e("LoggerTest", "base error");
        List<String> lines = ShadowLog.getLogsForTag("LoggerTest").stream().map(item -> item.msg).collect(Collectors.toList());
        // Of the four calls, only the SDK debug line and the app info line are expected under this
        // tag, in call order.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("loggersWriteTheLoggingSiteAndKeepOnlyTheirLevels\\(Line:\\d+\\) sdk debug"));
        assertTrue(lines.get(1), lines.get(1).matches("loggersWriteTheLoggingSiteAndKeepOnlyTheirLevels\\(Line:\\d+\\) app info"));

        List<String> written = new ArrayList<>();
        // Log files are written asynchronously, so the check repeats for up to 10000 ms until the
        // app line appears. written is cleared on each pass so lines are not counted twice.
        TestSupport.waitFor("log file", 10000, () -> {
            written.clear();
            for (File file : new File((String) ReflectionHelpers.getStaticField(LogDumper.class, "ROOT")).listFiles((dir, name) -> name.endsWith(".log"))) {
                try {
                    Files.readAllLines(file.toPath()).stream().filter(line -> line.contains("/LoggerTest ")).forEach(written::add);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return written.stream().anyMatch(line -> line.endsWith("app info"));
        });
        assertEquals(2, written.size());
        assertTrue(written.get(1), written.get(1).matches(".*/com\\.solvevex\\.huiben: I/LoggerTest loggersWriteTheLoggingSiteAndKeepOnlyTheirLevels\\(Line:\\d+\\) app info"));
    }
}
