/*
 * Schedules spoken tips while downloads run, using two independent loops driven by messages to
 * this handler: one for the APK download and one for resource downloads. Starting a loop cancels
 * any pending tick and posts the first one 15 s later, so the first tip comes after a delay. Each
 * tick plays a randomly chosen tip from its array and re-posts itself until an end or error
 * message removes it. The resource loop speaks only while the last reported state is foreground,
 * carried in arg1, but keeps ticking in the background so tips resume once the state is foreground
 * again.
 */
package com.solvevex.huiben.audiotips;

import android.os.Handler;
import android.os.Message;

import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.utils.BaseCommonUtils;
import com.solvevex.huiben.utils.LogUtils;

public class DownloadAudioTips extends Handler {

    private static final String TAG = DownloadAudioTips.class.getSimpleName();

    //ApkUpdate相关配置
    private static final int PER_SECOND = 1000;
    private static final int INTERVAL_DOWNLOADING = 15 * PER_SECOND;

    private static final int MSG_APK_DOWNLOAD_START = 1;
    private static final int MSG_APK_DOWNLOAD_END = 2;
    private static final int MSG_APK_DOWNLOAD_ERROR = 3;
    private static final int MSG_APK_DOWNLOADING_TIPS_LOOP = 4;

    //ResUpdate相关配置
    private static final int MSG_RES_DOWNLOAD_START = 101;
    private static final int MSG_RES_DOWNLOADING = 102;
    private static final int MSG_RES_DOWNLOAD_END = 103;
    private static final int MSG_RES_DOWNLOAD_ERROR = 104;
    private static final int MSG_RES_DOWNLOADING_TIPS_LOOP = 105;

    /**
     * The last foreground state from a resource start or update message, read by each resource
     * tick.
     */
    private boolean isForeground = false;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_APK_DOWNLOAD_START:
                removeMessages(MSG_APK_DOWNLOADING_TIPS_LOOP);
                sendEmptyMessageDelayed(MSG_APK_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            case MSG_APK_DOWNLOADING_TIPS_LOOP:
                int tipIndex = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_APK_DOWNLOAD_TIPS.length);
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_APK_DOWNLOAD_TIPS[tipIndex]);
                sendEmptyMessageDelayed(MSG_APK_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            case MSG_APK_DOWNLOAD_END:
            case MSG_APK_DOWNLOAD_ERROR:
                removeMessages(MSG_APK_DOWNLOADING_TIPS_LOOP);
                break;
            case MSG_RES_DOWNLOAD_START:
                // A restart both refreshes the foreground state and restarts the 15 s wait.
                isForeground = msg.arg1 == 1;
                removeMessages(MSG_RES_DOWNLOADING_TIPS_LOOP);
                sendEmptyMessageDelayed(MSG_RES_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            case MSG_RES_DOWNLOADING:
                isForeground = msg.arg1 == 1;
                break;
            case MSG_RES_DOWNLOAD_END:
            case MSG_RES_DOWNLOAD_ERROR:
                removeMessages(MSG_RES_DOWNLOADING_TIPS_LOOP);
                break;
            case MSG_RES_DOWNLOADING_TIPS_LOOP:
                LogUtils.d(TAG, "MSG_RES_DOWNLOADING_TIPS_LOOP-isForeground=" + isForeground);
                if (isForeground) {
                    int index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_RES_DOWNLOAD_TIPS.length);
                    VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_RES_DOWNLOAD_TIPS[index]);
                }
                sendEmptyMessageDelayed(MSG_RES_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
        }
    }

    public void startDownloadApkTips() {
        sendEmptyMessage(MSG_APK_DOWNLOAD_START);
    }

    public void stopDownloadApkTips() {
        sendEmptyMessage(MSG_APK_DOWNLOAD_END);
    }

    public void startDownloadResTips(boolean isForeground) {
        sendMsg(MSG_RES_DOWNLOAD_START, isForeground);
    }

    public void updateDownloadResState(boolean isForeground) {
        sendMsg(MSG_RES_DOWNLOADING, isForeground);
    }

    public void stopDownloadResTips() {
        // true only fills arg1; the end case ignores it.
        sendMsg(MSG_RES_DOWNLOAD_END, true);
    }

    private void sendMsg(int what, boolean isForeground) {
        Message msg = new Message();
        msg.what = what;
        // arg1 carries the foreground flag as 1 or 0. For example, updateDownloadResState(false)
        // sends 0, and the next tick stays silent but still re-posts.
        msg.arg1 = isForeground ? 1 : 0;
        sendMessage(msg);
    }
}
