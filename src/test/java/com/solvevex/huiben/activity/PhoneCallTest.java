/*
 * Checks that a ringing phone stops the page voice and sets the Unity face to "2", and that
 * hanging up lets the page be read again. The book pack is first fetched by feeding page 1 frames.
 * Page 2 frames are then fed until its voice is playing with face "3". After that the shadow
 * `TelephonyManager`'s call state is switched.
 */
package com.solvevex.huiben.activity;

import android.content.Context;
import android.hardware.Camera;
import android.telephony.TelephonyManager;

import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.solvevex.huiben.TestSupport;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {

    @Test
    public void ringingStopsTheReadingAndHangingUpReadsThePageAgain() {
        VTBRU3dActivity a = TestSupport.readingScreen();
        Camera camera = TestSupport.camera(a);
        File pack = new File(PathUtils.getBookFilesPath(a, 1001), "unzip.txt");
        TestSupport.feedUntil("book pack", camera, StubServer.pageFrameNv21(1001, 1, 640, 480), pack::exists);

        // turn to page 2 and hold the device clock while its voice plays
        byte[] page2 = StubServer.pageFrameNv21(1001, 2, 640, 480);
        // The loop keeps its own 20 s deadline because it waits on two conditions at once, feeding
        // one frame and running queued work on each turn.
        long end = System.currentTimeMillis() + 20000;
        while (!VTAudioCtrl.getInstance().isVoicePlaying() || !"3".equals(face())) {
            assertTrue("page 2 read", System.currentTimeMillis() < end);
            shadowOf(camera).invokePreviewCallback(page2);
            TestSupport.idle(0);
        }

        TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // These are asserted straight after the state change, with no idling in between.
        assertFalse(VTAudioCtrl.getInstance().isVoicePlaying());
        assertEquals("2", face());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Reading resumes when, with page 2 frames fed again, the face moves away from "2".
        TestSupport.feedUntil("page read again", camera, page2, () -> !"2".equals(face()));
    }

    private static String face() {
        return UnityPlayer.getLastMessage("Canvas", "ChangeFace");
    }
}
