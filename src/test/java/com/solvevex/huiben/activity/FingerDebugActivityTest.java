/*
 * Drives the finger debug screen end to end. The screen is opened as a user opens it, from the
 * version name in the reading screen's settings drawer, with the auth flag set, the device
 * configuration fetched, and a 1000 × 1000 page photo written where the screen looks for it.
 * Licence setup is expected to be refused, which `BRBaseActivity` logs as "init fail"; the test
 * then calls `onInitSuccess` itself. The camera is reached through private fields, and stub frames
 * are fed in three stages until each stage's field is set: the book pack plus the upload view's
 * frame, then the page photo, then the finger point. Each stage's asserts read the fields that
 * stage waited on.
 */
package com.solvevex.huiben.activity;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.basesdk.login.info.LoginInfoStore;
import com.dravaren.basesdk.network.VTNetworkProxy;
import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.solvevex.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FingerDebugActivityTest {

    @Test
    public void showsUploadedFramesThePageWithItsFramesAndTheFingerPoint() throws Exception {
        Application app = TestSupport.device();
        SharedPrefsUtil.setAppAuthFlag(app, true);
        grantedDeviceConfig();
        // the page photo the debug screen draws the page's frames on (page units, 1000 x 1000)
        File photo = new File(String.format((String) ReflectionHelpers.getStaticField(FingerDebugActivity.class, "PREVIEW_PICS_PATH"), "1001-2"));
        photo.getParentFile().mkdirs();
        // The image is an all-black grey JPEG; only its size matters, because the page view's
        // bitmap width is asserted to be 1000 later.
        ImageIO.write(new BufferedImage(1000, 1000, BufferedImage.TYPE_BYTE_GRAY), "jpg", photo);

        // opened as a user does: the reading screen's settings drawer, a tap on the version name
        ActivityController<VTBRU3dActivity> reading = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        // Waits for the reading screen's own refused licence attempt before opening the drawer.
        TestSupport.waitFor("reading screen's licence refused", 20000, () -> TestSupport.logCount("BRBaseActivity", "init fail") > 0);
        reading.get().findViewById(R.id.iv_setting).performClick();
        reading.get().getSupportFragmentManager().findFragmentByTag("SettingFragment").getView().findViewById(R.id.tv_version_name).performClick();
        // The tap only starts the activity; the intent is captured here and used to build the
        // debug screen.
        Intent opened = shadowOf(reading.get()).getNextStartedActivity();
        assertEquals(FingerDebugActivity.class.getName(), opened.getComponent().getClassName());
        reading.pause().stop();
        // This is a baseline, so the wait after the debug screen starts needs a new refusal that
        // the debug screen itself caused.
        int refusals = TestSupport.logCount("BRBaseActivity", "init fail");

        FingerDebugActivity a = Robolectric.buildActivity(FingerDebugActivity.class, opened).setup().get();
        TestSupport.waitFor("licence refused", 20000, () -> TestSupport.logCount("BRBaseActivity", "init fail") > refusals);
        VTBaseSDKManager.getInstance().onInitSuccess();
        // The chain of private fields runs `mVTBRSDKManager` → `mVTCameraMgr` → `mCameraCtrl` →
        // `mCamera` → `mCamera`; renaming any of them breaks this lookup.
        Object ctrl = ReflectionHelpers.getField(ReflectionHelpers.getField(a.mVTBRSDKManager, "mVTCameraMgr"), "mCameraCtrl");
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(ctrl, "mCamera"), "mCamera");

        File pack = new File(PathUtils.getBookFilesPath(a, 1001), "unzip.txt");
        View uploadView = a.findViewById(R.id.fv_upload);
        // Frames of page 1 of book 1001 are fed until the unzipped pack marker exists and the
        // upload view holds a frame bitmap.
        TestSupport.feedUntil("book pack", camera, StubServer.pageFrameNv21(1001, 1, 640, 480),
                () -> pack.exists() && ReflectionHelpers.getField(uploadView, "frame") != null);
        Bitmap upload = ReflectionHelpers.getField(uploadView, "frame");
        assertEquals(600, upload.getWidth());
        assertEquals(280, upload.getHeight());

        ImageView pageView = a.findViewById(R.id.fv_normal);
        TestSupport.feedUntil("page photo", camera, StubServer.pageFrameNv21(1001, 2, 640, 480), () -> pageView.getDrawable() != null);
        assertEquals(1000, ((BitmapDrawable) pageView.getDrawable()).getBitmap().getWidth());
        // The two frames sit symmetrically on the 1000-wide page: 1000 − 230 = 770 and 1000 − 20 =
        // 980.
        assertEquals(Arrays.asList(new Rect(20, 300, 230, 700), new Rect(770, 300, 980, 700)),
                ReflectionHelpers.callInstanceMethod(a, "getPageFrames", ClassParameter.from(int.class, 2)));

        // The stub finger frame places the finger at page point (120, 500), which the asserts
        // below expect within 10 units.
        TestSupport.feedUntil("finger point", camera, StubServer.fingerFrameNv21(1001, 2, 120, 500, 640, 480),
                () -> ReflectionHelpers.getField(pageView, "point") != null);
        float[] onPage = ReflectionHelpers.getField(pageView, "point");
        assertEquals(120, onPage[0], 10);
        assertEquals(500, onPage[1], 10);
        float[] inFrame = ReflectionHelpers.getField(uploadView, "point");
        // The point in the uploaded frame is only checked to lie inside the 600 × 280 frame
        // bitmap.
        assertTrue(inFrame[0] > 0 && inFrame[0] < 600 && inFrame[1] > 0 && inFrame[1] < 280);
    }

    /** What a granted login fetches next: the device's configuration (finger reading on). */
    private static void grantedDeviceConfig() {
        LoginInfoStore.setFingerRead(0);
        // A one-element array lets the anonymous observer set a flag that the wait lambda can
        // read.
        boolean[] got = {false};
        VTNetworkProxy.instance().getDeviceConfigParams().subscribe(new BaseObserver<DeviceConfigEntity>() {
            @Override
            protected void onSuccess(BaseEntity<DeviceConfigEntity> value, long ms) {
                // Stores the fetched configuration in the static `DeviceConfig`, where the screens
                // under test read it.
                DeviceConfig.setConfig(value.getData());
                got[0] = true;
            }

            @Override
            protected void onFailure(int code, String msg) {
            }
        });
        TestSupport.waitFor("device config", 20000, () -> got[0]);
    }
}
