package com.solvevex.huiben.listener;

/**
 * MainFragment's settings button asks its host to slide the settings drawer open.
 */
public interface DrawerLayoutListener {

    void openSettingMenu();
}
