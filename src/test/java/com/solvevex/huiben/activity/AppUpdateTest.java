/*
 * Runs the reading activity's app-update check, which follows the licence callback, with the
 * latest version StubServer reports set through the stubserver.latest.version system property. A
 * newer version must show the update bar, save update.apk in the download dir and start an install
 * intent through the FileProvider. It also finishes the activity with mInitFlag still false.
 * Without the property, reading starts and the bar stays hidden. When the download fails, the
 * check runs again until it succeeds.
 */
package com.solvevex.huiben.activity;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.solvevex.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.utils.SharedPrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.device();
        SharedPrefsUtil.setAppAuthFlag(app, true);
        // the FileProvider keeps the first test's files dir; each test has its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() {
        // System properties outlive each Robolectric environment, so clearing the property keeps
        // one test's version out of the next.
        System.clearProperty("stubserver.latest.version");
    }

    private VTBRU3dActivity readingScreen() {
        VTBRU3dActivity activity = Robolectric.buildActivity(VTBRU3dActivity.class).setup().get();
        // Gives worker threads and the main looper 100 ms of the activity's start-up before the
        // test goes on.
        TestSupport.idle(100);
        return activity;
    }

    /** The callback a granted licence reaches (the licence server stand-in refuses). */
    private static void licenceGranted() {
        VTBaseSDKManager.getInstance().onInitSuccess();
    }

    @Test
    public void newerVersionDownloadsTheApkAndInstallsItThroughTheFileProvider() throws Exception {
        System.setProperty("stubserver.latest.version", "3.2.0");
        VTBRU3dActivity activity = readingScreen();
        licenceGranted();
        View bar = activity.findViewById(R.id.ll_app_update);
        TestSupport.waitFor("update bar", 10000, () -> bar.getVisibility() == View.VISIBLE);
        Intent[] install = new Intent[1];
        // The intent is assigned inside the condition because getNextStartedActivity removes it
        // from the queue.
        TestSupport.waitFor("install intent", 20000, () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("com.solvevex.huiben.fileprovider", install[0].getData().getAuthority());
        assertEquals("update.apk", install[0].getData().getLastPathSegment());
        File apk = new File(PathUtils.getDownloadDirPath(app), "update.apk");
        assertEquals("Stand-in APK of the picture-book app, version 3.2.0", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        // The activity finishes with mInitFlag false, so reading was never entered.
        assertTrue(activity.isFinishing());
        assertFalse(activity.mInitFlag);
    }

    @Test
    public void noNewerVersionEntersReading() {
        VTBRU3dActivity activity = readingScreen();
        licenceGranted();
        TestSupport.waitFor("reading entered", 10000, () -> activity.mInitFlag);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_app_update).getVisibility());
    }

    @Test
    public void failedApkDownloadChecksAgainAndTheRetryInstalls() throws Exception {
        System.setProperty("stubserver.latest.version", "3.2.0");
        VTBRU3dActivity activity = readingScreen();
        // A plain file at the download folder's path stops the folder from being created, so the
        // APK download fails.
        File blocker = new File(PathUtils.getDownloadDirPath(app));   // a file where the download folder goes
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        licenceGranted();
        // A retryCount of at least 2 shows the version check ran again after the failed download.
        TestSupport.waitFor("version checked again", 20000, () -> (int) ReflectionHelpers.getField(activity, "retryCount") >= 2);
        // With the blocker gone, a later retry can create the folder, download the APK and start
        // the install.
        assertTrue(blocker.delete());
        TestSupport.waitFor("install intent", 20000, () -> shadowOf(app).getNextStartedActivity() != null);
        assertTrue(new File(blocker, "update.apk").exists());
    }
}
