/*
 * Checks the licence QR scanner's reactions: the dialog, prompt audio and rescan timing after each
 * kind of refused code, after network failures, after the scanner closes, and when offline.
 * `setUp` maps each MP3 asset's start offset to its name and installs a file-descriptor transform,
 * so the shadow media player's data source is the asset name and `prompt()` can return it. `feed`
 * pushes one stub QR frame through the ZXing view's camera, and `scanUntilDialog` waits for the
 * latest alert dialog to show. The scanner's media player is a static field.
 */
package com.solvevex.huiben.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.dravaren.basesdk.network.base.HttpErrCode;
import com.solvevex.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.utils.SharedPrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScanActivityTest {

    private Application app;
    private QRCodeScanActivity scan;

    @Before
    public void setUp() throws IOException {
        app = TestSupport.device();
        // the scanner plays its prompts from asset file descriptors: name each by its asset
        Map<Long, String> assets = new HashMap<>();
        // Only MP3 files at the root of the assets are mapped.
        for (String name : app.getAssets().list("")) {
            if (name.endsWith(".mp3")) {
                // An asset opened as a descriptor is told apart by its start offset, which is why
                // offsets are the keys.
                assets.put(app.getAssets().openFd(name).getStartOffset(), name);
            }
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> assets.get(offset));
    }

    @Test
    public void unlicensedReadingScreenOpensScannerAndRefusedCodeShowsInvalidDialogThenRescans() {
        // The auth flag is not set here, so building the reading screen makes it start the scanner
        // and finish.
        ActivityController<VTBRU3dActivity> reading = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        TestSupport.idle(100);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(QRCodeScanActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(reading.get().isFinishing());
        // The reading screen is destroyed before the scanner is built from the captured intent.
        reading.pause().stop().destroy();
        scan = Robolectric.buildActivity(QRCodeScanActivity.class, next).setup().get();
        assertEquals("sys_startup_qrcode_scan.mp3", prompt());

        AlertDialog dialog = scanUntilDialog("VT-UNKNOWN-0001");
        assertEquals(app.getString(R.string.license_invalid), text(dialog, R.id.licensedescrib));
        // For this refusal the dialog shows no buttons.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnll).getVisibility());
        assertEquals("sys_startup_qrcode_invalid.mp3", prompt());
        assertFalse(SharedPrefsUtil.getAppAuthFlag(app));

        // After four seconds the dialog has closed by itself, and scanning has resumed, because a
        // new frame brings the dialog back.
        TestSupport.idle(4000);
        assertFalse(dialog.isShowing());
        feed("VT-UNKNOWN-0001");
        TestSupport.waitFor("second refusal", 15000, dialog::isShowing);
    }

    @Test
    public void usedUpCodeShowsWarningAndButtonsAndRescanButtonScansAgain() {
        scan = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        AlertDialog dialog = scanUntilDialog("VT-LIMIT-0001");
        assertEquals(app.getString(R.string.license_limit), text(dialog, R.id.licensedescrib));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnll).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.warn).getVisibility());
        assertEquals("sys_startup_qrcode_limit.mp3", prompt());

        TestSupport.idle(5000);
        // Unlike the previous case, this dialog stays open; only the rescan button closes it.
        assertTrue("no automatic rescan", dialog.isShowing());
        dialog.findViewById(R.id.rescan).performClick();
        assertFalse(dialog.isShowing());
        feed("VT-LIMIT-0001");
        TestSupport.waitFor("second refusal", 15000, dialog::isShowing);
    }

    @Test
    public void failedCodeShowsTwoLineMessageWithoutWarning() {
        scan = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        AlertDialog dialog = scanUntilDialog("VT-FAILED-0001");
        // The message is exactly two lines split by one newline.
        assertEquals("授权失败\n请重新扫描", text(dialog, R.id.licensedescrib));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnll).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.warn).getVisibility());
        assertEquals("sys_startup_qrcode_false.mp3", prompt());
    }

    @Test
    public void otherFailurePlaysNoDataPromptAtMostOnceIn6sAndRescansAfterHalfASecond() {
        scan = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        TestSupport.idle(600);
        // Scanning is stopped so that no frame can start a request while the failures are injected
        // directly.
        scan.mZXingView.stopSpot();
        scan.handleAuthFail(HttpErrCode.CODE_CONNECT_EXCEPTION, "connect failed");
        MediaPlayer first = player();
        assertEquals("sys_network_notdata.mp3", prompt());
        scan.handleAuthFail(HttpErrCode.CODE_TIMEOUT_EXCEPTION, "timeout");
        // The second failure inside the window leaves the static player unchanged, meaning no new
        // prompt was started.
        assertSame(first, player());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Half a second later scanning has resumed, because a frame now produces a refusal dialog.
        TestSupport.idle(600);
        scanUntilDialog("VT-UNKNOWN-0001");
        // Once six seconds have passed, a further failure plays the no-data prompt again.
        TestSupport.idle(6000);
        scan.handleAuthFail(HttpErrCode.CODE_TIMEOUT_EXCEPTION, "timeout");
        assertEquals("sys_network_notdata.mp3", prompt());
    }

    @Test
    public void failuresArrivingAfterTheScannerClosedAreIgnored() {
        ActivityController<QRCodeScanActivity> controller = Robolectric.buildActivity(QRCodeScanActivity.class).setup();
        scan = controller.get();
        controller.pause().stop().destroy();
        scan.handleAuthFail(70001, "invalid");
        scan.handleAuthFail(HttpErrCode.CODE_CONNECT_EXCEPTION, "connect failed");
        // The test passes if neither call nor the 600 ms of queued work afterwards throws on the
        // destroyed scanner.
        TestSupport.idle(600);
    }

    @Test
    public void offlineScannerPromptsAndRescansAfterOneSecondWithoutAskingTheServer() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cleared before the scanner is built, so it starts offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        scan = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        assertEquals("sys_network_disconnection.mp3", prompt());

        TestSupport.idle(600);
        feed("VT-UNKNOWN-0001");
        MediaPlayer first = player();
        // Offline, a scanned code plays this prompt and no dialog appears.
        assertEquals("sys_startup_qrcode_scan_ef.mp3", prompt());
        TestSupport.idle(1100);
        feed("VT-UNKNOWN-0001");
        // A second feed after 1.1 s creates a new player, so scanning resumed within about a
        // second.
        assertNotSame("no rescan after 1 s", first, player());
        assertEquals("sys_startup_qrcode_scan_ef.mp3", prompt());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Feeds frames of the code through the scanner's camera until the refusal dialog shows. */
    private AlertDialog scanUntilDialog(String code) {
        // Gives the scanner time after starting, or after its last refusal, before the frame
        // arrives.
        TestSupport.idle(500);
        feed(code);
        // The latest dialog is null until any dialog has been created, hence the null check before
        // `isShowing`.
        TestSupport.waitFor("refusal dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void feed(String code) {
        // The camera is read from the private `mCamera` field of the ZXing view.
        Camera camera = ReflectionHelpers.getField(scan.mZXingView, "mCamera");
        shadowOf(camera).invokePreviewCallback(StubServer.qrFrameNv21(code, 640, 480));
        // Runs the work that handling the frame posted.
        TestSupport.idle(10);
    }

    private static MediaPlayer player() {
        // The static field holds whichever player the scanner created last, which is why tests
        // compare identities.
        return ReflectionHelpers.getStaticField(QRCodeScanActivity.class, "mediaPlayer");
    }

    /** The asset the scanner's prompt player last played. */
    private static String prompt() {
        // Thanks to the transform installed in `setUp`, the shadow data source's private
        // `dataSource` field holds the asset's name.
        return ReflectionHelpers.getField(shadowOf(player()).getDataSource(), "dataSource");
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
