package com.dravaren.basesdk.recognize.alg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class VTStateDetectorTest {

    @Test
    public void framesAreFirstMovingNewPageFingerOrStill() {
        byte[] page1 = StubServer.pageFrameNv21(1001, 1, 640, 480);
        byte[] page2 = StubServer.pageFrameNv21(1001, 2, 640, 480);
        byte[] finger = StubServer.fingerFrameNv21(1001, 2, 120, 500, 640, 480);
        VTStateDetector detector = new VTStateDetector(20, 40, 600, 280);
        int[] states = new int[9];
        byte[][] frames = {page1, page1, page1, page2, page2, finger, finger, finger, page2};
        for (int i = 0; i < frames.length; i++) {
            states[i] = detector.detectFrame(frames[i], 640, 480);
        }
        assertArrayEquals(new int[]{0, 2, 4, 1, 2, 1, 3, 4, 1}, states);
    }
}
