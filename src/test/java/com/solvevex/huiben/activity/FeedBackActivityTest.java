/*
 * Checks that the feedback screen turns one simulated camera preview frame into a JPEG that the
 * stub server stores, and that it stores nothing when offline. Each test first lists the `.jpg`
 * names already in the server's feedback directory. It then builds the activity, taps the photo
 * button and delivers a frame through `takePhoto`, and waits for the tip text to become visible.
 * Finally it diffs the directory listing to find the one file the upload added. Uploads run in the
 * background, so every check after the tap waits on the tip view rather than on the click.
 */
package com.solvevex.huiben.activity;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravaren.basesdk.common.DeviceConfig;
import com.solvevex.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.preview.CameraSurfaceView;
import com.solvevex.huiben.utils.CameraUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    /**
     * An NV21 frame begins with its luma plane, so the first byte is the brightness of the
     * top-left pixel; the first test compares the stored photo's corner against it.
     */
    private static final byte[] FRAME = StubServer.pageFrameNv21(1001, 2, DeviceConfig.getPreviewWidth(), DeviceConfig.getPreviewHeight());

    /**
     * The directory where the stub server writes uploaded feedback photos.
     */
    private static final File STORED = new File(StubServer.dataDir(), "feedback");

    private static Set<String> stored() {
        // `File.list` returns null when the directory does not exist yet, for example before any
        // upload, and that case becomes an empty set.
        String[] names = STORED.list((dir, name) -> name.endsWith(".jpg"));
        // A new mutable set is returned so callers can `removeAll` the earlier snapshot from it.
        return names == null ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
    }

    /** Taps the photo button and lets the camera the screen opened deliver a preview frame. */
    private static TextView takePhoto(FeedBackActivity activity, byte[] frame) {
        // Lets the camera that the activity opened start its preview before the asserts below
        // inspect it.
        TestSupport.idle(100);
        // The camera is read from the private static `mCamera` field of `CameraUtils`.
        Camera camera = ReflectionHelpers.getStaticField(CameraUtils.class, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(((ViewGroup) activity.findViewById(R.id.fl_preview_container)).getChildAt(0) instanceof CameraSurfaceView);
        activity.findViewById(R.id.tv_photo_feedback).performClick();
        // The frame is delivered after the tap, so it is the preview frame the screen handles once
        // the photo has been requested.
        shadowOf(camera).invokePreviewCallback(frame);
        return activity.findViewById(R.id.tv_success_tip);
    }

    @Test
    public void photoIsUploadedAndStoredOnTheServer() throws Exception {
        Application app = TestSupport.device();
        Set<String> before = stored();
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        TextView tip = takePhoto(activity, FRAME);
        TestSupport.waitFor("success tip", 10000, () -> tip.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.feedback_success_tip), tip.getText().toString());
        Set<String> added = stored();
        added.removeAll(before);
        // Diffing against the earlier snapshot keeps photos from other tests out of the count;
        // exactly one new name must appear.
        assertEquals(1, added.size());
        BufferedImage photo = ImageIO.read(new File(STORED, added.iterator().next()));
        assertEquals(DeviceConfig.getPreviewWidth(), photo.getWidth());
        // `& 0xff` reads the byte as unsigned, so a byte of -128 becomes 128; the tolerance of 4
        // allows for JPEG loss in band 0 of the decoded image.
        assertEquals(FRAME[0] & 0xff, photo.getRaster().getSample(0, 0, 0), 4);   // the page's grey
    }

    @Test
    public void photoAfterLeavingAndComingBackHasTheIntentsCameraSize() throws Exception {
        TestSupport.device();
        Set<String> before = stored();
        Intent intent = new Intent().putExtra(FeedBackActivity.INTENT_KEY_CAMERA_ID, DeviceConfig.getCameraId())
                .putExtra(FeedBackActivity.INTENT_KEY_CAMERA_WIDTH, 320).putExtra(FeedBackActivity.INTENT_KEY_CAMERA_HEIGHT, 240);
        ActivityController<FeedBackActivity> controller = Robolectric.buildActivity(FeedBackActivity.class, intent).setup();
        // Leaving and returning makes the screen reopen its camera, and the photo must still use
        // the size given in the intent.
        controller.pause().stop().restart().start().resume();
        // An NV21 frame takes width × height × 3/2 bytes, here 320 × 240 × 3 / 2 = 115200 bytes,
        // all zero.
        TextView tip = takePhoto(controller.get(), new byte[320 * 240 * 3 / 2]);
        TestSupport.waitFor("success tip", 10000, () -> tip.getVisibility() == View.VISIBLE);
        Set<String> added = stored();
        added.removeAll(before);
        assertEquals(320, ImageIO.read(new File(STORED, added.iterator().next())).getWidth());
    }

    @Test
    public void offlinePhotoFailsWithoutAnUpload() {
        Application app = TestSupport.device();
        // A null active network is set before the activity is built, so the screen starts offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Set<String> before = stored();
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        TextView tip = takePhoto(activity, FRAME);
        TestSupport.waitFor("failure tip", 10000, () -> tip.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.feedback_failure_tip), tip.getText().toString());
        // Gives any late upload half a second to arrive before the directory listing must still
        // equal the snapshot.
        TestSupport.idle(500);
        assertEquals(before, stored());
    }
}
