/*
 * Plays repeating spoken network prompts by posting messages to itself. startNoNetTips and
 * startNetDisconnectTips each play their prompt at once and schedule a loop message that plays it
 * again and re-posts itself. stopNetDisconnectTips cancels both loops. Every step runs through
 * this handler's message queue, so starts and stops take effect in the order they were sent.
 */
package com.solvevex.huiben.audiotips;

import android.os.Handler;
import android.os.Message;

import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.utils.LogUtils;

public class AppAudioTips extends Handler {

    private static final String TAG = AppAudioTips.class.getSimpleName();

    //网络断开相关配置
    private static final int PER_SECOND = 1000;
    /**
     * The startup no-network prompt repeats every 15000 ms and the disconnect prompt every 12000
     * ms.
     */
    private static final int INTERVAL_STARTUP_NETWORK_OFF = 15 * PER_SECOND;
    private static final int TIMEOUT_NETWORK_DISCONNECT = 12 * PER_SECOND;

    private static final int MSG_NETWORK_AVAILABLE = 1001;
    private static final int MSG_NETWORK_DISCONNECT = 1002;
    private static final int MSG_NETWORK_DISCONNECT_LOOP = 1003;
    private static final int MSG_STARTUP_NETWORK_OFF = 1004;
    private static final int MSG_STARTUP_NETWORK_OFF_LOOP = 1005;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_NETWORK_AVAILABLE:
                LogUtils.d(TAG, "MSG_NETWORK_AVAILABLE");
                // Removes only pending loop messages; a prompt that is already playing is not
                // stopped here.
                removeMessages(MSG_NETWORK_DISCONNECT_LOOP);
                removeMessages(MSG_STARTUP_NETWORK_OFF_LOOP);
                break;
            case MSG_NETWORK_DISCONNECT:
                LogUtils.w(TAG, "MSG_NETWORK_DISCONNECT play disconnection audio");
                // Clearing the pending loop first means a repeated disconnect never runs two loops
                // side by side; the prompt plays now and then every 12 s.
                removeMessages(MSG_NETWORK_DISCONNECT_LOOP);
                sendEmptyMessageDelayed(MSG_NETWORK_DISCONNECT_LOOP, TIMEOUT_NETWORK_DISCONNECT);
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_DISCONNECTION);
                break;
            case MSG_NETWORK_DISCONNECT_LOOP:
                LogUtils.d(TAG, "MSG_NETWORK_DISCONNECT_LOOP play disconnection audio");
                // Re-posts itself, so it repeats until MSG_NETWORK_AVAILABLE removes it.
                sendEmptyMessageDelayed(MSG_NETWORK_DISCONNECT_LOOP, TIMEOUT_NETWORK_DISCONNECT);
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_DISCONNECTION);
                break;
            case MSG_STARTUP_NETWORK_OFF:
                LogUtils.w(TAG, "MSG_STARTUP_NETWORK_OFF");
                // Same pattern as the disconnect case: a single loop that plays now and then every
                // 15 s.
                removeMessages(MSG_STARTUP_NETWORK_OFF_LOOP);
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_NETWORK_OFF);
                sendEmptyMessageDelayed(MSG_STARTUP_NETWORK_OFF_LOOP, INTERVAL_STARTUP_NETWORK_OFF);
                break;
            case MSG_STARTUP_NETWORK_OFF_LOOP:
                LogUtils.w(TAG, "MSG_STARTUP_NETWORK_OFF_LOOP");
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_NETWORK_OFF);
                sendEmptyMessageDelayed(MSG_STARTUP_NETWORK_OFF_LOOP, INTERVAL_STARTUP_NETWORK_OFF);
                break;
        }
    }

    public void startNoNetTips() {
        sendEmptyMessage(MSG_STARTUP_NETWORK_OFF);
    }

    public void startNetDisconnectTips() {
        sendEmptyMessage(MSG_NETWORK_DISCONNECT);
    }

    /**
     * Cancels the startup no-network loop as well as the disconnect loop.
     */
    public void stopNetDisconnectTips() {
        sendEmptyMessage(MSG_NETWORK_AVAILABLE);
    }
}
