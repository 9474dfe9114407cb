/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity runtime is not served here): a
 * plain empty view with the lifecycle calls the app makes, all doing nothing. UnitySendMessage keeps
 * the last message per game object and method, which getLastMessage returns (for tests).
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UnityPlayer extends FrameLayout {
    private static final Map<String, String> sLastMessages = new ConcurrentHashMap<>();

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sLastMessages.put(gameObject + "/" + method, message);
    }

    /** The last message sent to gameObject's method, or null if none was sent. */
    public static String getLastMessage(String gameObject, String method) {
        return sLastMessages.get(gameObject + "/" + method);
    }

    public View getView() {
        return this;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void quit() {
    }

    public void lowMemory() {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void destroy() {
    }
}
