/*
 * Tests the eye-protection timing of ProtectEyeModuleUtils on a plain View overlay with an opaque
 * black ColorDrawable. With the mode on, the overlay dims to alpha 204; a touch brightens it to 0,
 * and only seven seconds without a touch dim it again. With the mode off, touches never dim it.
 * Each test clears the static singleton first, so state does not carry over.
 */
package com.solvevex.huiben.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.solvevex.huiben.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// instrumented, the class's System.currentTimeMillis follows the device clock, as on a device
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solvevex.huiben.utils")
public class ProtectEyeModuleUtilsTest {

    private Activity activity;
    private View overlay;
    private ProtectEyeModuleUtils eye;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(ProtectEyeModuleUtils.class, "instance", null);
        eye = ProtectEyeModuleUtils.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        overlay = new View(activity);
        overlay.setBackground(new ColorDrawable(0xff000000));
    }

    /** Runs the device for ms (a fade started before runs to its end) and gives the overlay's alpha. */
    private int alphaAfter(long ms) {
        TestSupport.idle(ms);
        return overlay.getBackground().getAlpha();
    }

    @Test
    public void onlySevenQuietSecondsAfterTheLastTouchDim() {
        eye.openWindowLight(activity, overlay, true);
        // openWindowLight with true dims straight away: the alpha is 204 after 100 ms.
        assertEquals(204, alphaAfter(100));
        eye.touchWindow(activity, overlay);
        // Touches 4 s apart: 3.5 s after the second touch the overlay is still clear, and by 7.1 s
        // after it, past the seven quiet seconds, it is dimmed again.
        assertEquals(0, alphaAfter(4000));
        eye.touchWindow(activity, overlay);
        assertEquals(0, alphaAfter(3500));   // the first touch's check comes 3.5 s after the second touch
        assertEquals(204, alphaAfter(3600));
    }

    @Test
    public void switchedOffTouchesDoNothingAndSwitchingOnDimsPastATouch() {
        eye.openWindowLight(activity, overlay, false);
        eye.touchWindow(activity, overlay);
        // 9.5 s, well past seven, after a touch with the mode off, the overlay is still clear.
        assertEquals(0, alphaAfter(9500));

        eye.switchDark(activity);
        eye.touchWindow(activity, overlay);   // while it dims
        assertTrue(SharedPrefsUtil.getOpenEyeMode(activity));
        assertEquals(204, alphaAfter(100));

        // Closing the mode saves false and clears the overlay, and a later touch no longer leads
        // to dimming.
        eye.closeOpenEyeMode(activity);
        assertFalse(SharedPrefsUtil.getOpenEyeMode(activity));
        assertEquals(0, alphaAfter(100));
        eye.touchWindow(activity, overlay);
        assertEquals(0, alphaAfter(9500));
    }

    @Test
    public void switchedOnBeforeAnyOverlayATouchStillBrightens() {
        // The mode is switched on before any overlay exists; the overlay is dimmed once attached,
        // and a touch brings it to 0 within 600 ms.
        eye.switchDark(activity);
        eye.openWindowLight(activity, overlay, true);
        assertEquals(204, alphaAfter(2100));
        eye.touchWindow(activity, overlay);
        assertEquals(0, alphaAfter(600));
    }
}
