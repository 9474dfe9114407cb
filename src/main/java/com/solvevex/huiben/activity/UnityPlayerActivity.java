package com.solvevex.huiben.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Creates the Unity player that UnityFragment shows on the main pager. The player's pause,
 * resume, low-memory and quit follow UnityFragment's lifecycle (only while its page is visible),
 * so this activity forwards only the window events, which the fragment does not get.
 */
public abstract class UnityPlayerActivity extends BRBaseActivity {

    /**
     * Static so that UnityFragment reaches it; created in onCreate, before any fragment view.
     */
    public static UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
}
