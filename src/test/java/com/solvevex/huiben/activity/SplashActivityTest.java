/*
 * Runs the splash screen under Robolectric and checks which screen it leads to. With permissions
 * granted, the reading screen opens after about one second. Backing out and destroying the splash
 * before then opens nothing. An open-view setting of 1 opens the reading screen with no wait, and
 * a denied permission shows a warning dialog instead. Each test starts from TestSupport.device()
 * and reads the started intents from the application's shadow.
 */
package com.solvevex.huiben.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void grantedPermissionsOpenTheReadingScreenAfterOneSecond() {
        Application app = TestSupport.device();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 900 ms is still short of the one-second delay, so nothing has started yet; the next 200
        // ms, 1100 in all, passes it.
        TestSupport.idle(900);
        assertNull(shadowOf(app).getNextStartedActivity());
        TestSupport.idle(200);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VTBRU3dActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        Application app = TestSupport.device();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        // The whole lifecycle is ended before the delay runs out, so the 1100 ms idle shows
        // whether a start still fires from a destroyed splash.
        splash.pause().stop().destroy();
        TestSupport.idle(1100);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openViewOneOpensTheReadingScreenAtOnce() {
        Application app = TestSupport.device();
        SharedPrefsUtil.setOpenView(app, 1);
        // No idle follows setup, so the reading screen must be started during setup itself.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(VTBRU3dActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionShowsTheBlockingWarning() {
        Application app = TestSupport.device();
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // the system answers the permission request with a denial
        splash.onRequestPermissionsResult(0, new String[]{android.Manifest.permission.CAMERA}, new int[]{-1, 0, 0, 0});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        TestSupport.idle(2000);
        // After 2 s every queued intent is drained, and each must lack a component, so the splash
        // never moved on to another activity.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());   // only the system's permission request
        }
    }
}
