/*
 * Plays a playlist of AudioItems one at a time through a single IVTPlayer, timing each item from
 * the start time and length of the one before it. playAudios replaces the queue and starts the
 * first item; the player's onComplete callback polls the next item, and onError reports the
 * failure and then continues the same way. audioQueueLock guards the queue across playAudios,
 * stopAudio and onComplete, while mHandler holds pending delayed starts that stopAudio cancels.
 * Listener callbacks carry the id of the item last started, and priority drops to 0 when the list
 * ends, stops or fails.
 */
package com.dravaren.vtbrsdk.audio;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.IPlayerListener;
import com.dravaren.vtbrsdk.audio.base.IVTPlayer;
import com.dravaren.vtbrsdk.audio.base.VTExoPlayer;
import com.dravaren.vtbrsdk.utils.LogUtils;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 音频播放类
 */
class VTAudioPlayer implements IAudioBase, IPlayerListener {
    private String TAG = VTAudioPlayer.class.getSimpleName();
    private IVTPlayer mPlayer;

    private int mPriority; //音频playlist优先级，当外部获取音频优先级以底层音频为准
    private int mAudioId; //音频id
    private Handler mHandler;
    /**
     * In seconds, like AudioItem start times; reset to 0 for each playlist so the first item's
     * delay counts from zero.
     */
    private float mLastAudioStartAt; //上一条音频开始时间
    private final Object audioQueueLock = new Object();

    @Nullable
    private LinkedBlockingQueue<AudioItem> mAudios;
    private IInnerAudioListener mListener;

    private final static int PER_SECOND = 1000;

    /**
     * 考虑到多个播放器的混合调用，音频链接播放无论何种格式都有tag做全局的标识，方便统一管理
     */
    VTAudioPlayer() {
        this(null);
    }

    VTAudioPlayer(String tag) {
        if (tag != null) {
            TAG = TAG + "-" + tag;
        }
        // Always true inside a constructor, so each instance gets a Handler bound to the
        // constructing thread's Looper; that thread must have one.
        if (null == mHandler) {
            mHandler = new Handler();
        }
        mPriority = 0;
        mPlayer = new VTExoPlayer(tag);
        mPlayer.setListener(this);
    }

    /**
     *  声明初始化播放器
     * @param context
     */
    @Override
    public void init(Context context) {
        mPlayer.init(context);
        mPriority = 0;
    }

    /**
     * 释放音频播放资源
     */
    @Override
    public void release() {
        mPlayer.release();
        mPriority = 0;
        if (mAudios != null) {
            mAudios.clear();
        }
    }

    /**
     * 获取当前音频优先级
     * @return
     */
    int getPriority() {
        return mPriority;
    }

    /**
     * 播放语音（包含音频链接）
     * @param audios
     */
    void playAudios(@NonNull AudioItem[] audios) {
        synchronized (audioQueueLock) {
            if (0 == audios.length) {
                LogUtils.e(TAG, "audios is empty");
                return;
            }
            mLastAudioStartAt = 0.0f;
            if (mAudios != null && mAudios.size() > 0) {
                mAudios.clear();
            }
            // The queue is unbounded, so a playlist of any length is taken whole.
            mAudios = new LinkedBlockingQueue<>();
            mAudios.addAll(Arrays.asList(audios));
            // The first item is passed a delay of 0, so it waits for its own start time in full.
            preparePlay(mAudios.poll(), 0);
        }
    }

    private void preparePlay(AudioItem audio, int delayMills) {
        if (audio == null) {
            return;
        }
        // Delay in ms is this item's start, minus the previous item's start and the previous
        // item's duration. With the previous item at 2.0 s lasting 1500 ms and this one at 5.0 s:
        // 5000 - (1500 + 2000) = 1500 ms after the previous one ended.
        long startTime = (long) ((audio.getStartTime() * PER_SECOND - (delayMills + mLastAudioStartAt * PER_SECOND)));
        // Items with a start time of 0 or less play at once and skip the handler.
        if (audio.getStartTime() > 0) {
            mHandler.postDelayed(() -> {
                playAudioTruly(audio);
            }, startTime);
        } else {
            playAudioTruly(audio);
        }
    }

    private void playAudioTruly(AudioItem audio) {
        // Recorded when the item actually starts, so the next item's delay is measured from this
        // point.
        mLastAudioStartAt = audio.getStartTime();
        mPriority = audio.getPriority();
        mAudioId = audio.getId();
        mPlayer.playAudio(audio);
    }


    void pauseAudio() {
        mPlayer.pauseAudio();
    }

    /**
     * 重启播放语音
     */
    void resumeAudio() {
        mPlayer.resumeAudio();
    }

    /**
     * 停止播放语音
     */
    void stopAudio() {
        mPlayer.stopAudio();
        // Drops pending delayed starts so that a queued item cannot begin after the stop.
        mHandler.removeCallbacksAndMessages(null);
        synchronized (audioQueueLock) {
            if (mAudios != null) {
                mAudios.clear();
            }
        }
        mPriority = 0;
    }

    /**
     * 是否正在播放中
     * @return
     */
    boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    /**
     * 设置音频监听
     * @param listener
     */
    public void setListener(IInnerAudioListener listener) {
        mListener = listener;
    }

    @Override
    public void onPrepared(String url) {
        if (null != mListener) {
            mListener.onPrepared(url, mAudioId);
        }
    }

    @Override
    public void onError(String url, int errCode, String errInfo) {
        // An error ends the item's priority; the playlist then goes on as if the item had
        // completed, so the remaining items still play and the end is still reported.
        mPriority = 0;
        if (null != mListener) {
            mListener.onError(url, mAudioId, errCode, errInfo);
        }
        // Passing duration 0 means the next item's delay counts only from the failed item's start
        // time.
        onComplete(url, 0);
    }

    @Override
    public void onComplete(String url, int duration) {
        synchronized (audioQueueLock) {
            if (mAudios != null) {
                // An empty queue marks the end of the playlist; completion is reported once, with
                // the last item's id.
                if (mAudios.isEmpty()) {
                    mPriority = 0;
                    if (null != mListener) {
                        mListener.onComplete(url, mAudioId);
                    }
                    return;
                }
                AudioItem audioItem = mAudios.poll();
                if (audioItem != null) {
                    preparePlay(audioItem, duration);
                }
            }
        }
    }
}
