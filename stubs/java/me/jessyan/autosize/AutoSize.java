/*
 * Stand-in for AutoSize's me.jessyan.autosize.AutoSize (not served here). The stand-in never
 * adapts the screen density, so there is nothing to cancel.
 */
package me.jessyan.autosize;

import android.app.Activity;

public final class AutoSize {
    private AutoSize() {
    }

    public static void cancelAdapt(Activity activity) {
    }
}
