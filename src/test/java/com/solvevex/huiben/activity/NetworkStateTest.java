/*
 * Checks how the reading screen reacts when the network is lost and regained. It covers the
 * looping audio tips, licence setup running again, the version check retrying, and an update APK
 * that arrives while offline. `setUp` keeps the connected `NetworkInfo` and `Network`. `lose` and
 * `regain` then clear or restore them on the shadow `ConnectivityManager` and call every
 * registered network callback, as the system would. The stub server's reported latest version is
 * set through a system property, and `tearDown` clears it so it does not leak into other tests.
 */
package com.solvevex.huiben.activity;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.view.View;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.solvevex.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.audiotips.AppAudioTips;
import com.solvevex.huiben.utils.SharedPrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    /**
     * The handler message codes are read from private static constants of `AppAudioTips`, so the
     * tests can check `hasMessages` on the screen's tip handler.
     */
    private static final int NO_NET_TIP = ReflectionHelpers.getStaticField(AppAudioTips.class, "MSG_STARTUP_NETWORK_OFF_LOOP");
    private static final int DISCONNECT_TIP = ReflectionHelpers.getStaticField(AppAudioTips.class, "MSG_NETWORK_DISCONNECT_LOOP");

    private Application app;
    private ShadowConnectivityManager cm;
    private NetworkInfo connected;
    private Network network;

    @Before
    public void setUp() {
        app = TestSupport.device();
        SharedPrefsUtil.setAppAuthFlag(app, true);
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        cm = shadowOf(manager);
        // Captured while still connected, so `regain` restores the same objects that `lose`
        // removed.
        connected = manager.getActiveNetworkInfo();
        network = manager.getActiveNetwork();
    }

    @After
    public void tearDown() {
        System.clearProperty("stubserver.latest.version");
    }

    /** What the system does when the network goes: the state changes, then the callbacks hear of it. */
    private void lose() {
        cm.setActiveNetworkInfo(null);
        cm.getNetworkCallbacks().forEach(callback -> callback.onLost(network));
    }

    private void regain() {
        // As in `lose`, the state is restored before the callbacks run, so a callback that queries
        // the manager sees it connected.
        cm.setActiveNetworkInfo(connected);
        cm.getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
    }

    private static int licenceFailures() {
        // Each refused licence setup logs "init fail" from `BRBaseActivity`, so this count
        // measures setup attempts that failed.
        return TestSupport.logCount("BRBaseActivity", "init fail");
    }

    @Test
    public void regainedNetworkStopsTheTipsAndRunsLicenceSetupAndTheVersionCheckAgain() {
        // The network is lost before the activity is built, so the screen starts offline and plays
        // the startup no-network tip.
        lose();
        VTBRU3dActivity activity = Robolectric.buildActivity(VTBRU3dActivity.class).setup().get();
        TestSupport.waitFor("no-network tip", 10000, () -> activity.mAppAudioTips.hasMessages(NO_NET_TIP));
        TestSupport.waitFor("licence setup failed", 10000, () -> licenceFailures() > 0);
        int failures = licenceFailures();

        regain();
        // Only a failure logged after the baseline shows that regaining the network ran licence
        // setup again.
        TestSupport.waitFor("licence setup again", 10000, () -> licenceFailures() > failures);
        assertFalse(activity.mAppAudioTips.hasMessages(NO_NET_TIP));
        VTBaseSDKManager.getInstance().onInitSuccess();   // what a granted licence reaches
        TestSupport.waitFor("version checked, reading entered", 10000, () -> activity.mInitFlag);

        lose();
        // Once reading has started, losing the network gives the disconnect tip rather than the
        // startup one.
        TestSupport.waitFor("disconnect tip", 10000, () -> activity.mAppAudioTips.hasMessages(DISCONNECT_TIP));
        regain();
        TestSupport.waitFor("disconnect tip stopped", 10000, () -> !activity.mAppAudioTips.hasMessages(DISCONNECT_TIP));
    }

    @Test
    public void versionCheckFailedSixTimesRunsAgainWhenTheNetworkReturns() {
        System.setProperty("stubserver.latest.version", "down");   // the server answers 500
        VTBRU3dActivity activity = Robolectric.buildActivity(VTBRU3dActivity.class).setup().get();
        TestSupport.idle(100);
        VTBaseSDKManager.getInstance().onInitSuccess();
        // Waits until "check apk" has been logged at least seven times, the point the test treats
        // as the retries being used up.
        TestSupport.waitFor("retries used up", 10000, () -> TestSupport.logCount("VTBRU3dActivity", "check apk") >= 7);
        // The property is cleared before the network returns, so the next check gets a normal
        // answer.
        System.clearProperty("stubserver.latest.version");
        lose();
        regain();
        TestSupport.waitFor("version checked, reading entered", 10000, () -> activity.mInitFlag);
    }

    @Test
    public void apkDownloadedWhileOfflineIsNotInstalled() {
        // The stub reports version 3.2.0, which the test expects to produce the update bar and an
        // APK download.
        System.setProperty("stubserver.latest.version", "3.2.0");
        VTBRU3dActivity activity = Robolectric.buildActivity(VTBRU3dActivity.class).setup().get();
        TestSupport.idle(100);
        lose();   // the version answer arrives after the network has gone
        VTBaseSDKManager.getInstance().onInitSuccess();
        View bar = activity.findViewById(R.id.ll_app_update);
        TestSupport.waitFor("update bar", 10000, () -> bar.getVisibility() == View.VISIBLE);
        // The APK is expected as `update.apk` in the SDK's download directory.
        File apk = new File(PathUtils.getDownloadDirPath(app), "update.apk");
        TestSupport.waitFor("apk downloaded", 10000, apk::exists);
        TestSupport.idle(500);
        // No activity, such as an installer, may have been started, and the screen must keep
        // running.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
