/*
 * Opens the reading screen and feeds the camera the frame StubServer.qrFrameNv21 builds from
 * "device=logout" until the logout dialog fragment appears, then tests both of its buttons. The
 * exit button is checked with a SecurityManager whose checkExit throws, so System.exit(0) surfaces
 * as an exception instead of ending the JVM. The continue button must start the licence setup
 * again, which shows as a new "init fail" log line, and close the dialog.
 */
package com.solvevex.huiben.activity;

import android.app.Dialog;
import android.support.v4.app.Fragment;

import com.solvevex.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.fragment.dialog.DeviceLogoutDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DeviceLogoutTest {

    @Test
    @SuppressWarnings("removal")
    public void loggedOutDeviceAsksToContinueOrExit() {
        VTBRU3dActivity a = TestSupport.readingScreen();
        TestSupport.feedUntil("logout dialog", TestSupport.camera(a), StubServer.qrFrameNv21("device=logout", 640, 480),
                () -> logoutDialog(a) != null);
        // The logout tip is logged exactly once, so the extra frames fed while waiting did not
        // repeat it.
        assertEquals(1, TestSupport.logCount("VTAudioCtrl", "sys_logout_tips.mp3"));
        Dialog dialog = logoutDialog(a).getDialog();

        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Letting every other permission check pass keeps the test and Robolectric working
            // while this manager is installed.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.findViewById(R.id.btn_exit_app).performClick();
            // This line is reached only if the click returned without calling System.exit.
            fail("exit did not end the app");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The earlier manager is restored in finally, even when the assertion fails.
            System.setSecurityManager(before);
        }

        // The refusals are counted before the click, so the wait below needs a new one.
        int refusals = TestSupport.logCount("BRBaseActivity", "init fail");
        dialog.findViewById(R.id.btn_continue_read).performClick();
        TestSupport.waitFor("licence setup again", 20000, () -> TestSupport.logCount("BRBaseActivity", "init fail") > refusals);
        assertFalse(dialog.isShowing());
    }

    /**
     * Scans the activity's fragments for the logout dialog and returns null while none is
     * attached.
     */
    static DeviceLogoutDialogFragment logoutDialog(VTBRU3dActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DeviceLogoutDialogFragment) {
                return (DeviceLogoutDialogFragment) f;
            }
        }
        return null;
    }
}
