/*
 * Exercises the public VTBRSDKManager calls through their visible effects under Robolectric.
 * startSdk creates and inits the manager, attaches recording proxies to its download, recognize
 * and audio listeners, then starts recognition; stopDownloads stops recognition after each test.
 * Every listener call becomes a "method[args]" string in the shared events list. Tests wait on
 * those strings, on files on disk, or on private fields reached with ReflectionHelpers.
 */
package com.dravaren.vtbrsdk;

import android.app.Application;
import android.hardware.Camera;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.login.info.LoginInfoStore;
import com.dravaren.basesdk.network.VTNetworkProxy;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.camera.VTCamera1;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IInitializeListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.solvevex.huiben.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The SDK's calls beside the app's reading screen, each through its visible effect. */
@RunWith(RobolectricTestRunner.class)
public class VTBRSDKManagerTest {

    /**
     * Synchronized because listener calls come from the SDK's worker threads while the test thread
     * reads the list; count also locks it while streaming.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private VTBRSDKManager sdk;

    @Before
    public void startSdk() {
        app = TestSupport.device();
        sdk = new VTBRSDKManager(app);
        sdk.init();
        sdk.setDownloadListener(recorder(IDownloadListener.class));
        sdk.setRecognizeListener(recorder(IRecognizeListener.class));
        sdk.setAudioStateListener(recorder(IAudioStateListener.class));
        sdk.startRecognize();
    }

    @After
    public void stopDownloads() {
        sdk.stopRecognize();
    }

    @Test
    public void downloadBookResFetchesThePackThatCheckBookResExistsFinds() {
        // download returns only after the book's unzip has completed, so the pack is on disk when
        // the checks run.
        download("1002");
        assertTrue(sdk.checkBookResExists(1002));
        assertTrue(new File(PathUtils.getBookFilesPath(app, 1002), "finger_config.json").exists());
        // Without setupBookId the start event's second argument is false; the next test shows it
        // turning true.
        assertTrue(events.contains("onDownloadStart[1002, false]"));
    }

    @Test
    public void setupBookIdMakesThatBooksDownloadTheForegroundOne() {
        sdk.setupBookId(1001);
        download("1001");
        assertTrue(events.contains("onDownloadStart[1001, true]"));
    }

    @Test
    public void playPageAudioPlaysAPageOfADownloadedBookOnly() {
        download("1001");
        // Only 1001 was downloaded here, so asking for a page of 1002 returns false, while 1001
        // plays.
        assertFalse(sdk.playPageAudio(1002, 2, 5));
        assertTrue(sdk.playPageAudio(1001, 2, 5));
        TestSupport.waitFor("page voice", 20000, () -> events.contains("onAudioStart[2, 2]"));
    }

    @Test
    public void setupManualBookIdRecognisesTheStillPageAgain() {
        // The licence is refused with 2001, so onInitSuccess is then called by hand to carry on as
        // if initialisation had succeeded.
        sdk.initialize("licence key", recorder(IInitializeListener.class));
        TestSupport.waitFor("licence refused", 20000, () -> events.contains("onInitFail[2001, licence refused]"));
        VTBaseSDKManager.getInstance().onInitSuccess();
        sdk.openCamera();
        // Walks two private wrapper fields down to the android Camera so that
        // TestSupport.feedUntil can push preview frames into it.
        Object ctrl = ReflectionHelpers.getField(ReflectionHelpers.getField(sdk, "mVTCameraMgr"), "mCameraCtrl");
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(ctrl, "mCamera"), "mCamera");
        byte[] page = StubServer.pageFrameNv21(1001, 2, 640, 480);
        // The same still page is fed until it is recognised once. After setupManualBookId the very
        // same frame has to be recognised a second time.
        TestSupport.feedUntil("recognised", camera, page, () -> count("onRecognizeSuccess") == 1);
        sdk.setupManualBookId(1001);
        TestSupport.feedUntil("recognised again", camera, page, () -> count("onRecognizeSuccess") == 2);
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void aCameraHeldByAnotherAppFailsToOpenAndItsThreadLives() {
        VTCamera1 camera = new VTCamera1();
        // The HeldCamera shadow makes Camera.open throw, so openCamera returns false, yet the
        // camera's own thread is still running afterwards.
        assertFalse(camera.openCamera(0, 640, 480, null));
        assertTrue(ReflectionHelpers.<Thread>getField(camera, "mCameraThread").isAlive());
        camera.closeCamera();
    }

    /** Camera.open as it fails while another app holds the camera. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    public void readRecordUrlOpensTheRecordPageOfTheOpenId() throws Exception {
        // what a granted login stores and fetches
        LoginInfoStore.setOpenId("open-7");
        // The edge config fetch fills in the read record url asynchronously, so the next line
        // waits until it is non-null.
        VTNetworkProxy.instance().getDeviceEdgeConfig();
        TestSupport.waitFor("edge config", 20000, () -> sdk.getReadRecordUrl() != null);
        try (InputStream page = new URL(sdk.getReadRecordUrl()).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            // The fetched page has to carry its title and the SDK's open id followed by a colon.
            // The page text is passed as the failure message so it shows when the check fails.
            assertTrue(html, html.contains("Read record") && html.contains("openId " + sdk.getOpenID() + ":"));
        }
    }

    @Test
    public void exitStopsTheSdksAudio() {
        VTAudioCtrl.getInstance().playSysAudio(new AudioItem.Builder().setUrl("sys_bs_book.mp3").build());
        // Polls for up to 20 s; idle(0) runs pending looper tasks on each pass so that playback
        // can actually start.
        long end = System.currentTimeMillis() + 20000;
        while (!VTAudioCtrl.getInstance().isVoicePlaying()) {
            assertTrue("voice playing", System.currentTimeMillis() < end);
            TestSupport.idle(0);
        }
        sdk.exit();
        // Checked straight after exit with no wait, so exit must stop the voice before it returns.
        assertFalse(VTAudioCtrl.getInstance().isVoicePlaying());
    }

    private void download(String bookId) {
        sdk.downloadBookRes(bookId);
        // A prefix match, because the event's other arguments follow the book id. Exactly one
        // unzip completion is expected.
        TestSupport.waitFor("book pack " + bookId, 20000, () -> count("onUnzipComplete[" + bookId) == 1);
    }

    private long count(String event) {
        // Streaming over a synchronizedList is not locked by the list itself, so the test holds
        // its lock while counting.
        synchronized (events) {
            return events.stream().filter(e -> e.startsWith(event)).count();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            // Methods returning a primitive boolean get false, since returning null there would
            // fail when unboxed; every other method gets null.
            return method.getReturnType() == boolean.class ? false : null;
        });
    }
}
