package com.solvevex.huiben.listener;

/**
 * The settings page's protect-eye switch, implemented by the activity that hosts the page.
 */
public interface LeftMenuListener {

    void openProtectEyeMode();

    void closeProtectEyeMode();
}
