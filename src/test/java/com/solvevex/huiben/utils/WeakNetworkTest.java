/*
 * Checks how WeakNetwork classifies request times in milliseconds: normal, unstable after a run of
 * slow requests, low or timeout for longer ones. The timeout tip is played at most once in 13 s.
 * The shared VTAudioCtrl is initialised on the test device, and the static last-tip time is reset,
 * so one test's tip does not hold back the next.
 */
package com.solvevex.huiben.utils;

import android.app.Application;

import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.solvevex.huiben.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

// instrumented, the 13 s tip limit reads the device clock, as on a device
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solvevex.huiben.utils")
public class WeakNetworkTest {

    private WeakNetwork weak;

    @Before
    public void setUp() {
        Application app = TestSupport.device();
        VTAudioCtrl.getInstance().init(app);
        WeakNetwork.weakNetAudioLastTime = 0;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));   // the device clock is far from 0, as a wall clock is
        weak = new WeakNetwork(app);
    }

    @Test
    public void fourSlowRequestsInARowAreUnstable() {
        // 2501 counts as slow and 2500 does not: the three 2501s are broken by the 2500, so three
        // 5000s are still normal. The fourth 5000 in a row is unstable, and the run then starts
        // over, so the next 5000 is normal again.
        for (long ms : new long[] {2501, 2501, 2501, 2500, 5000, 5000, 5000}) {
            assertEquals(WeakNetwork.NETWORK_NORMAL, weak.checkWeakNetwork(ms));
        }
        assertEquals(WeakNetwork.NETWORK_UNSTABLE, weak.checkWeakNetwork(5000));
        assertEquals(WeakNetwork.NETWORK_NORMAL, weak.checkWeakNetwork(5000));
    }

    @Test
    public void slowerRequestsAreLowOrTimeoutAndTheTimeoutTipPlaysOnceIn13s() {
        boolean[] tipPlayed = {false};
        IAudioStateListener listener = new IAudioStateListener() {
            @Override
            public void onAudioStart(int type, int id) {
            }

            @Override
            public void onAudioComplete(int type, int id) {
                tipPlayed[0] = true;
            }
        };
        VTAudioCtrl.getInstance().registerAudioStateListener(listener);
        // An 8000 ms request is low, and the test then waits up to 10 s for an audio on the shared
        // controller to complete.
        assertEquals(WeakNetwork.NETWORK_LOW, weak.checkWeakNetwork(8000));
        TestSupport.waitFor("timeout tip played", 10000, () -> tipPlayed[0]);
        VTAudioCtrl.getInstance().unRegisterAudioStateListener(listener);
        // 8001 ms is a timeout, but so soon after the tip the variant without playing is returned.
        assertEquals(WeakNetwork.NETWORK_TIMEOUT_NO_PLAY_VIDEO, weak.checkWeakNetwork(8001));   // within 13 s
        // Once 13 s have passed, the plain timeout, with its tip, comes back.
        TestSupport.idle(13000);
        assertEquals(WeakNetwork.NETWORK_TIMEOUT, weak.checkWeakNetwork(8001));
    }
}
