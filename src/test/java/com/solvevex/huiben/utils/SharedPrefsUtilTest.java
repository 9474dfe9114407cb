/*
 * Checks how SharedPrefsUtil reconciles its values with an older file named WTHUIBEN. Keys present
 * in the old file override what was set through the utility, and they are written into the
 * dravaren-app file. With no such keys, the values that were set stay. Files are opened by name in
 * private mode on the test application.
 */
package com.solvevex.huiben.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void oldFileValuesWinAndAreCopiedIntoTheNewFile() {
        SharedPrefsUtil.setLicense(context, "new-licence");
        SharedPrefsUtil.setAppAuthFlag(context, true);
        // The old file stores the auth flag under isAppAuth, while the new file uses appAuth, so
        // the same value has different keys in the two files.
        prefs("WTHUIBEN").edit().putString("license", "old-licence").putBoolean("isAppAuth", false).commit();

        assertEquals("old-licence", SharedPrefsUtil.getLicense(context));
        assertFalse(SharedPrefsUtil.getAppAuthFlag(context));
        assertEquals("old-licence", prefs("dravaren-app").getString("license", null));
        // The default of true makes this fail if appAuth was never written into the new file.
        assertFalse(prefs("dravaren-app").getBoolean("appAuth", true));
    }

    @Test
    public void withoutOldKeysTheNewValuesStand() {
        SharedPrefsUtil.setLicense(context, "new-licence");
        SharedPrefsUtil.setAppAuthFlag(context, true);
        // The old file exists but holds only an unrelated key, so nothing is copied over.
        prefs("WTHUIBEN").edit().putString("other", "x").commit();

        assertEquals("new-licence", SharedPrefsUtil.getLicense(context));
        assertTrue(SharedPrefsUtil.getAppAuthFlag(context));
    }
}
