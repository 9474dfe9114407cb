package com.solvevex.huiben.activity;

import android.app.Application;
import android.graphics.Rect;
import android.graphics.YuvImage;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedBackActivityTest.JpegYuvImage.class)
public class FeedBackActivityTest {

    /** The device's JPEG encoder (Robolectric's YuvImage writes nothing): the frame's luma as a JPEG. */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws IOException {
            BufferedImage img = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    img.getRaster().setSample(x, y, 0, real.getYuvData()[(rect.top + y) * real.getWidth() + rect.left + x] & 0xff);
                }
            }
            return ImageIO.write(img, "jpg", stream);
        }
    }

    private static final byte[] FRAME = StubServer.pageFrameNv21(1001, 2, DeviceConfig.getPreviewWidth(), DeviceConfig.getPreviewHeight());

    private static final File STORED = new File(StubServer.dataDir(), "feedback");

    private static Set<String> stored() {
        String[] names = STORED.list((dir, name) -> name.endsWith(".jpg"));
        return names == null ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
    }

    /** Taps the photo button and lets the camera the screen opened deliver a preview frame. */
    private static TextView takePhoto(FeedBackActivity activity) {
        TestSupport.idle(100);
        Camera camera = ReflectionHelpers.getStaticField(CameraUtils.class, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(((ViewGroup) activity.findViewById(R.id.fl_preview_container)).getChildAt(0) instanceof CameraSurfaceView);
        activity.findViewById(R.id.tv_photo_feedback).performClick();
        shadowOf(camera).invokePreviewCallback(FRAME);
        return activity.findViewById(R.id.tv_success_tip);
    }

    @Test
    public void photoIsUploadedAndStoredOnTheServer() throws Exception {
        Application app = TestSupport.device();
        Set<String> before = stored();
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        TextView tip = takePhoto(activity);
        TestSupport.waitFor("success tip", 10000, () -> tip.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.feedback_success_tip), tip.getText().toString());
        Set<String> added = stored();
        added.removeAll(before);
        assertEquals(1, added.size());
        BufferedImage photo = ImageIO.read(new File(STORED, added.iterator().next()));
        assertEquals(DeviceConfig.getPreviewWidth(), photo.getWidth());
        assertEquals(FRAME[0] & 0xff, photo.getRaster().getSample(0, 0, 0), 4);   // the page's grey
    }

    @Test
    public void offlinePhotoFailsWithoutAnUpload() {
        Application app = TestSupport.device();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Set<String> before = stored();
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        TextView tip = takePhoto(activity);
        TestSupport.waitFor("failure tip", 10000, () -> tip.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.feedback_failure_tip), tip.getText().toString());
        TestSupport.idle(500);
        assertEquals(before, stored());
    }
}
