/*
 * Tests how the reading activity reacts to the stored activation time and to a stored licence that
 * the login server refuses. voice() reads back the spoken tips by following private fields from
 * VTAudioCtrl to the URL the voice player last received. One test sets activation an hour short of
 * a day and expects the init-fail tip, a no-network tip, then a retry once the network returns.
 * The other sets activation an hour past a day and expects the expiry dialog. Each test assigns
 * reading, which tearDown pauses, stops and destroys.
 */
package com.solvevex.huiben.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.utils.SharedPrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BRMainU3dActivityTest {

    /**
     * These are milliseconds in a day and an hour, used to place the activation time just inside
     * or just past one day.
     */
    private static final long DAY = 86_400_000L, HOUR = 3_600_000L;

    private Application app;
    private ActivityController<VTBRU3dActivity> reading;

    @Before
    public void setUp() {
        app = TestSupport.device();
        // as a QR-code licence would have left it; the login server still refuses the licence
        SharedPrefsUtil.setAppAuthFlag(app, true);
        SharedPrefsUtil.setLicense(app, "licence-from-qr-code");
    }

    @After
    public void tearDown() {
        reading.pause().stop().destroy();
    }

    @Test
    public void storedLicenceRefusedAtLoginGivesInitFailTipAndRetriesWhenNetworkReturns() {
        // Activation was 23 hours ago, one hour short of a day, so no expiry dialog follows.
        SharedPrefsUtil.setActiveDateTime(app, System.currentTimeMillis() - DAY + HOUR);
        reading = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        TestSupport.waitFor("init-fail tip", 15000, () -> "sys_httperror_connectfailed.mp3".equals(voice()));
        // The refusal only plays the tip: no other activity starts, the screen stays open and no
        // dialog is shown.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(reading.get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        Network network = cm.getActiveNetwork();
        // Clearing the active network and calling onLost on every registered callback takes the
        // device offline; the saved info and network are reused when it comes back.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onLost(network));
        TestSupport.waitFor("no-network tip", 15000, () -> "sys_startup_network_off.mp3".equals(voice()));
        shadowOf(cm).setActiveNetworkInfo(online);
        // Once the network returns, the voice must change from the no-network tip back to the
        // init-fail tip, which shows the licence was tried again.
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
        TestSupport.waitFor("second init-fail tip", 15000, () -> "sys_httperror_connectfailed.mp3".equals(voice()));
    }

    @Test
    public void activationADayOldShowsTheExpiryDialogWhoseButtonExits() {
        // Activation was 25 hours ago, an hour past the one-day limit.
        SharedPrefsUtil.setActiveDateTime(app, System.currentTimeMillis() - DAY - HOUR);
        reading = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        TestSupport.idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("您的试用已到期，请联系客服人员。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(10);
        assertTrue(reading.get().isFinishing());
    }

    /** The audio file the SDK's voice player was last asked to play. */
    private static String voice() {
        // These fields are read by name at run time, so renaming mAudioWrapper, voicePlayer,
        // mPlayer or mUrl breaks this helper only when it runs.
        Object wrapper = ReflectionHelpers.getField(VTAudioCtrl.getInstance(), "mAudioWrapper");
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(wrapper, "voicePlayer"), "mPlayer");
        return ReflectionHelpers.getField(player, "mUrl");
    }
}
