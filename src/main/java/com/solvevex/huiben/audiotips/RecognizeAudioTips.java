/*
 * Runs two guide-prompt loops on this handler, one asking for a book cover to be shown and one
 * asking for the page to be turned, and maps network error codes to spoken error prompts. Each
 * start message resets its counter, cancels a pending tick and posts one 30 s later. Each tick
 * within its limit plays a random tip and schedules the next, so the cover loop ends after 5
 * prompts while the page loop, with a negative limit, runs until stopped. Stop messages reset the
 * counter and remove the pending tick.
 */
package com.solvevex.huiben.audiotips;

import android.os.Handler;
import android.os.Message;

import com.dravaren.basesdk.network.base.HttpErrCode;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.utils.BaseCommonUtils;
import com.solvevex.huiben.utils.LogUtils;
import com.solvevex.huiben.utils.WeakNetwork;

public class RecognizeAudioTips extends Handler {

    private static final String TAG = RecognizeAudioTips.class.getSimpleName();

    //识别失败相关配置
    private static final int PER_SECOND = 1000;
    private static final int INTERVAL_ACTION_RECOGNIZE_ERR = 15 * PER_SECOND;

    private long lastActionRecognizeErrTick = 0;

    //引导提示配置
    private static final int SHOWCOVER_TIPS_INTERVAL = 30 * PER_SECOND;
    private static final int SHOWCOVER_TIPS_MAX_COUNT = 5;
    private static final int PAGETURN_TIPS_INTERVAL = 30 * PER_SECOND;
    private static final int PAGETURN_TIPS_MAX_COUNT = -1;//-1: no limit, repeats until the next page plays

    private static final int MSG_SHOWCOVER_TIPS_START = 10;
    private static final int MSG_SHOWCOVER_TIPS_STOP = 11;
    private static final int MSG_SHOWCOVER_TIPS = 12;

    private static final int MSG_PAGETURN_TIPS_START = 110;
    private static final int MSG_PAGETURN_TIPS_STOP = 111;
    private static final int MSG_PAGETURN_TIPS = 112;

    private int mShowCoverTipsCount = 0;
    private int mPageTurnTipsCount = 0;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_SHOWCOVER_TIPS_START:
                mShowCoverTipsCount = 0;
                removeMessages(MSG_SHOWCOVER_TIPS);
                sendEmptyMessageDelayed(MSG_SHOWCOVER_TIPS, SHOWCOVER_TIPS_INTERVAL);
                break;
            case MSG_SHOWCOVER_TIPS_STOP:
                mShowCoverTipsCount = 0;
                removeMessages(MSG_SHOWCOVER_TIPS);
                break;
            case MSG_SHOWCOVER_TIPS:
                LogUtils.i(TAG, "MSG_SHOWCOVER_TIPS-count=" + mShowCoverTipsCount);
                // Example: ticks at 30, 60, 90, 120 and 150 s see counts 0 to 4 and play. The tick
                // at 180 s sees 5, plays nothing and posts no further tick, which ends the loop.
                if (mShowCoverTipsCount < SHOWCOVER_TIPS_MAX_COUNT) {
                    playShowCoverTips();
                    mShowCoverTipsCount++;
                }
                break;
            case MSG_PAGETURN_TIPS_START:
                mPageTurnTipsCount = 0;
                removeMessages(MSG_PAGETURN_TIPS);
                sendEmptyMessageDelayed(MSG_PAGETURN_TIPS, PAGETURN_TIPS_INTERVAL);
                break;
            case MSG_PAGETURN_TIPS_STOP:
                mPageTurnTipsCount = 0;
                removeMessages(MSG_PAGETURN_TIPS);
                break;
            case MSG_PAGETURN_TIPS:
                LogUtils.i(TAG, "MSG_PAGETURN_TIPS-count=" + mPageTurnTipsCount);
                // With the limit at -1 the first clause always holds, so every tick plays and
                // reschedules until MSG_PAGETURN_TIPS_STOP or a new start.
                if (PAGETURN_TIPS_MAX_COUNT < 0 || mPageTurnTipsCount < PAGETURN_TIPS_MAX_COUNT) {
                    playPageTurnTips();
                    mPageTurnTipsCount++;
                }
                break;
        }
    }

    private void playShowCoverTips() {
        // The next tick is posted here rather than in handleMessage, so only a tick that plays
        // schedules another.
        sendEmptyMessageDelayed(MSG_SHOWCOVER_TIPS, SHOWCOVER_TIPS_INTERVAL);

        int index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_BR_SHOWCOVER_TIPS.length);
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BR_SHOWCOVER_TIPS[index]);
    }

    private void playPageTurnTips() {
        sendEmptyMessageDelayed(MSG_PAGETURN_TIPS, PAGETURN_TIPS_INTERVAL);

        int index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_BR_PAGETURN_TIPS.length);
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BR_PAGETURN_TIPS[index]);
    }

    public void startShowCoverTips() {
        sendEmptyMessage(MSG_SHOWCOVER_TIPS_START);
    }

    public void stopShowCoverTips() {
        sendEmptyMessage(MSG_SHOWCOVER_TIPS_STOP);
    }

    public void startPageTurnTips() {
        sendEmptyMessage(MSG_PAGETURN_TIPS_START);
    }

    public void stopPageTurnTips() {
        sendEmptyMessage(MSG_PAGETURN_TIPS_STOP);
    }

    /**
     * Both stops go through the queue, so they take effect after any messages already queued.
     */
    public void stopAllTips() {
        stopPageTurnTips();
        stopShowCoverTips();
    }

    public boolean netErrorTips(int errCode, String errMsg) {
        LogUtils.w(TAG, "code=" + errCode + ", msg=" + errMsg);
        stopAllTips();
        // Stops both guide loops first, so a guide prompt cannot follow the error prompt.
        return actionNetErrTips(errCode, errMsg);
    }

    /**
     * Returns whether a prompt was handled. Timeout and base error codes defer to
     * WeakNetwork.playNetTimeOutAudio and return its result. Codes that HttpErrCode.isHttpErr
     * rejects play the connect-failed prompt and return true. HTTP error codes play nothing and
     * return false.
     */
    public boolean actionNetErrTips(int code, String errMsg) {
        boolean succeed = true;
        if (code == HttpErrCode.CODE_TIMEOUT_EXCEPTION || code == HttpErrCode.CODE_ERR_BASE) {//播放网络超时提示
            succeed = WeakNetwork.playNetTimeOutAudio();
        } else if (!HttpErrCode.isHttpErr(code)) {
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_HTTPERROR_CONNECTFAILED);
        } else {
            succeed = false;
        }
        return succeed;
    }
}
