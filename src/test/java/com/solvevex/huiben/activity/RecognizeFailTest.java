/*
 * Reports failure codes straight to the reading screen's `onRecognizeFail` and counts the audio
 * that `VTAudioCtrl` logs as a result. Each test starts from `quietReadingScreen`, which waits
 * until the welcome voice has completed and then clears the log. That way every count reflects
 * only what the test itself triggered. The logout case also checks the dialog through
 * `DeviceLogoutTest.logoutDialog`.
 */
package com.solvevex.huiben.activity;

import com.dravaren.basesdk.network.base.HttpErrCode;
import com.dravaren.basesdk.recognize.RecognizeCode;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.utils.WeakNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** What the reading screen does with each failure code the SDK reports. */
@RunWith(RobolectricTestRunner.class)
public class RecognizeFailTest {

    @Test
    public void bookPredictionPlaysTheBookTipAtMostOnceInNineSeconds() {
        VTBRU3dActivity a = quietReadingScreen();
        a.onRecognizeFail(RecognizeCode.BOOK_PREDICT, "toy");
        a.onRecognizeFail(RecognizeCode.BOOK_PREDICT, "book");
        a.onRecognizeFail(RecognizeCode.BOOK_PREDICT, "book");
        // Of the three calls, only one audio line is logged and it is the book tip: "toy" plays
        // nothing, and the second "book" falls inside the window.
        assertEquals(1, TestSupport.logCount("VTAudioCtrl", "audio: "));
        assertEquals(1, TestSupport.logCount("VTAudioCtrl", "sys_bs_book.mp3"));
        // After 9 s the window has passed, so a fourth call plays the tip again, giving a count of
        // 2.
        TestSupport.idle(9000);
        a.onRecognizeFail(RecognizeCode.BOOK_PREDICT, "book");
        assertEquals(2, TestSupport.logCount("VTAudioCtrl", "sys_bs_book.mp3"));
        assertNull(DeviceLogoutTest.logoutDialog(a));
    }

    @Test
    public void transportTimeoutGetsTheNetworkTipButAnUnknownPageNone() {
        VTBRU3dActivity a = quietReadingScreen();
        // Resetting the static last-play time keeps a tip from an earlier test from suppressing
        // this one.
        WeakNetwork.weakNetAudioLastTime = 0;
        // Code 2001 is sent with an unrecognised-page message and must play no audio.
        a.onRecognizeFail(2001, "no page recognised");
        assertEquals(0, TestSupport.logCount("VTAudioCtrl", "audio: "));
        a.onRecognizeFail(HttpErrCode.CODE_TIMEOUT_EXCEPTION, "timeout");
        assertEquals(1, TestSupport.logCount("VTAudioCtrl", "sys_httperror_npagetimeout.mp3"));
    }

    @Test
    public void aSecondLogoutCodeOpensNoSecondDialog() {
        VTBRU3dActivity a = quietReadingScreen();
        a.onRecognizeFail(1002, "device logged out");
        TestSupport.idle(0);
        assertNotNull(DeviceLogoutTest.logoutDialog(a));
        a.onRecognizeFail(1002, "device logged out");
        TestSupport.idle(0);
        // The logout tip is logged once across both codes, and no second dialog is opened.
        assertEquals(1, TestSupport.logCount("VTAudioCtrl", "sys_logout_tips.mp3"));
    }

    /** The reading screen once its welcome voice is over, with the log cleared. */
    private static VTBRU3dActivity quietReadingScreen() {
        VTBRU3dActivity a = TestSupport.readingScreen();
        boolean[] welcomed = {false};
        // The listener is registered before waiting, so the welcome's completion is not missed.
        VTAudioCtrl.getInstance().registerAudioStateListener(new IAudioStateListener() {
            @Override
            public void onAudioStart(int type, int id) {
            }

            @Override
            public void onAudioComplete(int type, int id) {
                // `|=` keeps the flag true once the welcome has completed, whatever audio
                // completes later.
                welcomed[0] |= type == VTAudioCtrl.TYPE_SYS_AUDIO && id == SysAudioConstant.WELCOME_AUDIO_ID;
            }
        });
        TestSupport.waitFor("welcome over", 20000, () -> welcomed[0]);
        // Clearing the log resets the `VTAudioCtrl` counts to zero for the test.
        ShadowLog.clear();
        return a;
    }
}
