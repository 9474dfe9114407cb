package com.solvevex.huiben.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Drops repeated clicks on the same view.
 */
public class AntiShakeUtils {

    private static final long MIN_CLICK_INTERVAL = 500;
    private static long sLastClickTime = 0;
    private static int sLastViewId = View.NO_ID;

    /**
     * True when the same view was clicked less than 500 ms after its last accepted click. Only
     * accepted clicks move the reference time, so rapid tapping does not extend the window.
     */
    public static boolean isInvalidClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (view.getId() == sLastViewId && now - sLastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        sLastViewId = view.getId();
        sLastClickTime = now;
        return false;
    }
}
