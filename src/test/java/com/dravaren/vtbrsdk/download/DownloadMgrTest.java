/*
 * Builds a DownloadMgr whose IVTDownloadListener is a proxy. The proxy records each call as
 * "method[firstArg]" and hands the same string to react, a hook a test can replace to act in the
 * middle of a download. Served files come from StubServer. Refused ones point at loopback port 1,
 * where the connection is refused. The first argument of every listener call is the task index; -1
 * is used for the APK.
 */
package com.dravaren.vtbrsdk.download;

import android.app.Application;

import com.dravaren.vtbrsdk.download.listener.IVTDownloadListener;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.solvevex.huiben.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How the download task's tag names and unpacks the file, and how its index counts retries. */
@RunWith(RobolectricTestRunner.class)
public class DownloadMgrTest {

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private DownloadMgr mgr;
    private File dir;
    /**
     * Does nothing by default; a test replaces it before starting a download.
     */
    private Consumer<String> react = event -> { };

    @Before
    public void setUp() {
        app = TestSupport.device();
        mgr = new DownloadMgr(app, (IVTDownloadListener) Proxy.newProxyInstance(IVTDownloadListener.class.getClassLoader(),
                new Class<?>[]{IVTDownloadListener.class}, (proxy, method, args) -> {
                    // Recorded before react runs, so a reaction that triggers further events sees
                    // this one already in the list.
                    events.add(method.getName() + "[" + args[0] + "]");
                    react.accept(method.getName() + "[" + args[0] + "]");
                    return null;
                }));
        dir = new File(PathUtils.getDownloadDirPath(app));
        dir.mkdirs();
    }

    @Test
    public void apkTagSavesUpdateApkInTheClearedFolderWithoutUnpacking() throws Exception {
        // A file left in the folder beforehand, which the APK download must delete.
        File stale = new File(dir, "old.apk");
        Files.write(stale.toPath(), new byte[]{1});
        mgr.startDownload(StubServer.start() + "files/apk/huiben-3.1.0.apk", DownloadMgr.TAG_APK, dir.getPath(), -1);
        TestSupport.waitFor("apk", 20000, () -> events.contains("onComplete[-1]"));
        assertFalse(stale.exists());
        assertTrue(new String(Files.readAllBytes(new File(dir, "update.apk").toPath())).startsWith("Stand-in APK"));
        assertFalse(events.contains("onUnzipStart[-1]"));
        assertFalse(mgr.hasCurrentTask(-1));
    }

    @Test
    public void aUrlOfTheIndexThatFailsLeavesTheOtherToComplete() {
        // the urls of one index share its file, so only one of them is served
        String url = StubServer.start() + "files/apk/huiben-3.1.0.apk";
        // Both urls belong to index -1. The port 1 url is refused and reports one onError, while
        // the served one completes.
        mgr.startDownload(new String[]{"http://127.0.0.1:1/update.apk", url}, DownloadMgr.TAG_APK, dir.getPath(), -1);
        TestSupport.waitFor("the served one", 20000, () -> count("onComplete[-1]") == 1);
        assertEquals(1, count("onError[-1]"));
    }

    @Test
    public void bookTagSavesTheIndexZipAndUnpacksItIntoTheBookFolder() {
        // a task started while the book unpacks does not take its unzip flag
        react = event -> {
            if (event.equals("onUnzipStart[1002]")) {
                // Index 1005 points at a refused url, so it never unpacks; the check below
                // confirms it also did not inherit the running unzip.
                mgr.startDownload("http://127.0.0.1:1/1005.zip", DownloadMgr.TAG_FW, dir.getPath(), 1005);
            }
        };
        mgr.startDownload(StubServer.start() + "files/1002.zip", DownloadMgr.TAG_FW, dir.getPath(), 1002);
        TestSupport.waitFor("unpacked", 20000, () -> events.contains("onUnzipComplete[1002]"));
        File book = new File(PathUtils.getBookFilesPath(app, 1002));
        assertTrue(new File(book, "audio_config.json").exists());
        assertTrue(new File(book, "unzip.txt").exists());
        assertFalse(new File(PathUtils.getBookFilesPath(app, 1005), "unzip.txt").exists());
        // The zip is removed once its contents are unpacked into the book folder.
        assertFalse(new File(dir, "1002.zip").exists());
        assertFalse(mgr.hasCurrentTask(1002));
    }

    @Test
    public void theSameIndexAgainIsARetryUntilTheBudgetIsSpent() {
        String refused = "http://127.0.0.1:1/1003.zip";
        // Six starts of index 1003 give only five onStart events, because the sixth is over the
        // retry budget.
        for (int i = 0; i < 6; i++) {
            mgr.startDownload(refused, DownloadMgr.TAG_FW, dir.getPath(), 1003);
        }
        assertEquals(5, starts());
        // After a different index, 1003 starts again, so the count goes 5, then 6 for 1004, then 7
        // for 1003.
        mgr.startDownload(refused, DownloadMgr.TAG_FW, dir.getPath(), 1004);
        mgr.startDownload(refused, DownloadMgr.TAG_FW, dir.getPath(), 1003);
        assertEquals(7, starts());
    }

    private long starts() {
        synchronized (events) {
            return events.stream().filter(e -> e.startsWith("onStart")).count();
        }
    }

    private long count(String event) {
        synchronized (events) {
            // Exact match, unlike starts, which matches on the prefix.
            return events.stream().filter(event::equals).count();
        }
    }
}
