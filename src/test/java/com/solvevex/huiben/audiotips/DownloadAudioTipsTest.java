/*
 * Drives one DownloadAudioTips against the shared VTAudioCtrl and reads the voice player's last
 * url by reflection after each idle period. Calling ctrl.init between periods gives fresh players,
 * so each check sees only the tips played since then.
 */
package com.solvevex.huiben.audiotips;

import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.solvevex.huiben.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Book pack download tips: every 15 s while the book being read downloads, none for another book. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAudioTipsTest {

    /**
     * A process-wide singleton, so tearDown releases it before the next test.
     */
    private final VTAudioCtrl ctrl = VTAudioCtrl.getInstance();
    private final DownloadAudioTips tips = new DownloadAudioTips();

    @After
    public void tearDown() {
        // Pending callbacks and messages are cleared, so no tip fires during a later test.
        tips.removeCallbacksAndMessages(null);
        ctrl.release();
    }

    @Test
    public void tipsRepeatWhileTheBookBeingReadDownloads() {
        ctrl.init(RuntimeEnvironment.getApplication());
        tips.startDownloadResTips(false);
        // 15.1 s, more than one period, pass without a tip while the state is false.
        TestSupport.idle(15100);
        assertEquals("null", voice());
        // Once the state is true, the next 15 s must bring a download tip.
        tips.updateDownloadResState(true);
        TestSupport.idle(15000);
        assertTrue(voice().startsWith("sys_res_download_tips_"));
        ctrl.init(RuntimeEnvironment.getApplication()); // fresh players
        TestSupport.idle(15000);
        assertTrue(voice().startsWith("sys_res_download_tips_"));
        tips.stopDownloadResTips();
        ctrl.init(RuntimeEnvironment.getApplication());
        // Two full periods after stopping, the fresh voice player still has no url.
        TestSupport.idle(30000);
        assertEquals("null", voice());
    }

    private String voice() {
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(ctrl, "mAudioWrapper"), "voicePlayer");
        return String.valueOf(ReflectionHelpers.<Object>getField(ReflectionHelpers.getField(player, "mPlayer"), "mUrl"));
    }
}
