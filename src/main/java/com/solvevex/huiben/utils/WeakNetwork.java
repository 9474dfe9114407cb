/*
 * Grades how long each network request took and plays a system audio prompt for poor results.
 * Times up to 2500 ms are normal, up to 5000 ms they count toward an unstable run, up to 8000 ms
 * they are low and above that they time out. The low and timeout prompts share the static
 * weakNetAudioLastTime with playNetTimeOutAudio, so at most one of those plays per 13 seconds
 * across all instances.
 */
package com.solvevex.huiben.utils;

import android.content.Context;

import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.solvevex.huiben.constant.SysAudioConstant;

import java.util.ArrayList;

public class WeakNetwork {

    private static final String TAG = WeakNetwork.class.getSimpleName();

    private Context context;

    /**
     * 当前网络状态
     */
    public static final int NETWORK_UNSTABLE            = 1;
    public static final int NETWORK_LOW                 = 2;
    public static final int NETWORK_TIMEOUT             = 3;
    public static final int NETWORK_LOWDATA             = 4;
    public static final int NETWORK_NORMAL              = 5;
    /**
     * Returned in place of NETWORK_TIMEOUT when its prompt could not play.
     */
    public static final int NETWORK_TIMEOUT_NO_PLAY_VIDEO    = 19;  //网络完全超时且不能播放视频了


    public static final long INTERVAL_TIPS = 13000;

    private int status;
    private int netUnstableTimes;

    /**
     * Counts requests since the last reset; slow requests are recorded by this count in
     * unstableNetNums.
     */
    private long requestNetTimes;
    private ArrayList<Long> unstableNetNums;

    public static long weakNetAudioLastTime = 0;

    public WeakNetwork(Context context) {
        this.context = context;

        netUnstableTimes = 0;
        requestNetTimes = 0;
        unstableNetNums = new ArrayList<>();
    }

    /**
     * 检测当前网络状况
     * @param time   网络当前请求耗时
     * @return
     */
    public int checkWeakNetwork(long time) {
        status = NETWORK_NORMAL;
        requestNetTimes  += 1;

        if (time <= 2500) {
            status = NETWORK_NORMAL;
        } else if (time <= 5000) {
            if (unstableNetNums == null) {
                unstableNetNums = new ArrayList<>();
            }
            unstableNetNums.add(requestNetTimes);
            int numSize = unstableNetNums.size();
            if (numSize == 4) {
                // Counts rise by one per request, so a gap of 3 means four slow requests in a row.
                // Example: slow at 5, 6, 7, 8 gives 3 and reports unstable; slow at 3, 5, 6, 7
                // gives 4, so 3 is dropped and the last three wait for a fourth.
                if ((unstableNetNums.get(3) - unstableNetNums.get(0)) == 3) {
                    unstableNetNums.clear();
                    requestNetTimes = 0;
                    status = NETWORK_UNSTABLE;
                } else {
                    unstableNetNums.remove(0);
                    status = NETWORK_NORMAL;
                }
            } else {
                status = NETWORK_NORMAL;
            }
        } else if (time <= 8000) {
            unstableNetNums.clear();
            requestNetTimes = 0;
            status = NETWORK_LOW;
        } else {
            unstableNetNums.clear();
            requestNetTimes = 0;
            status = NETWORK_TIMEOUT;
        }

        // playOver8sAudio may rewrite the status field, and that field, not the value passed in,
        // is what gets returned.
        actionWeakNetTips(status);

        com.dravaren.basesdk.common.utils.LogUtils.d(TAG, "elapsedTime: " + time + "\tnetStatus: " + status);
        return status;
    }

    private void actionWeakNetTips(int status) {
        switch (status) {
            case NETWORK_NORMAL:
                break;
            case NETWORK_UNSTABLE:
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_UNSTABLE);
                break;
            case NETWORK_LOW:
                playTimeOutAudio();
                break;
            case NETWORK_TIMEOUT:
                playOver8sAudio();
                break;
        }
    }

    /**
     * Stops all other audio first; skipped entirely within 13 s of the last prompt.
     */
    private void playTimeOutAudio() {
        boolean shouldShow =
                TimeUtils.isExceedTime(weakNetAudioLastTime, INTERVAL_TIPS);
        if (shouldShow) {
            weakNetAudioLastTime = System.currentTimeMillis();
            VTAudioCtrl.getInstance().stopAllAudios();
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_TIMEOUT);
        }
    }

    /**
     * 网络超过8秒的处理
     */
    private void playOver8sAudio(){
        // Plays only when nothing but background music is playing and 13 s have passed; otherwise
        // the result becomes NETWORK_TIMEOUT_NO_PLAY_VIDEO.
        if(VTAudioCtrl.getInstance().isAllStopButBgm() &&
                TimeUtils.isExceedTime(weakNetAudioLastTime, INTERVAL_TIPS)) {
            weakNetAudioLastTime = System.currentTimeMillis();
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_TIMEOUT);

            status = NETWORK_TIMEOUT;
        }
        else{
            status = NETWORK_TIMEOUT_NO_PLAY_VIDEO;
        }
    }


    /**
     * Static form that shares the same 13 s timestamp but plays another prompt; returns true only
     * when the prompt played.
     */
    public static boolean playNetTimeOutAudio() {
        if(VTAudioCtrl.getInstance().isAllStopButBgm() &&
                TimeUtils.isExceedTime(WeakNetwork.weakNetAudioLastTime, WeakNetwork.INTERVAL_TIPS)) {
            WeakNetwork.weakNetAudioLastTime = System.currentTimeMillis();

            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_HTTPERROR_NPAGETIMEOUT);
        }
        else{
            return false;
        }
        return true;
    }
}
