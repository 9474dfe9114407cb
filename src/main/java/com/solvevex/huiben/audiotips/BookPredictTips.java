/*
 * Plays the book prompt when the passed name equals "book", at most once per 9 s. actionFlag is
 * cleared when the prompt plays and set again by a 9000 ms delayed post on this handler, so calls
 * in between return silently. A null name, or any other name, does nothing.
 */
package com.solvevex.huiben.audiotips;

import android.os.Handler;

import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.solvevex.huiben.constant.SysAudioConstant;

/**
 * ClassName: BookPredictTips
 * Function: 预判语音提示
 */
public class BookPredictTips extends Handler {

    private static final String TAG = BookPredictTips.class.getSimpleName();
    private boolean actionFlag = true;

    public void actionBookPredict(String currDXName) {
        if (currDXName == null) return;

        if (currDXName.equals("book")) {
            if (!actionFlag) return;
            LogUtils.d(TAG, "action tips book");
            actionFlag = false;
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BS_BOOK);
            postDelayed(()->{
                actionFlag = true;
            }, 9000);
        }
    }
}
