package com.dravaren.vtbrsdk.audio.base;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * 播放器基类
 */
public interface IVTPlayer {
    /**
     * 声明初始化
     *
     * @param context 使用Activity/Application/fragment.getActivity()的context
     */
    void init(Context context);

    /**
     * 播放语音（包含网络语音）
     *
     * @param audioItem
     */
    void playAudio(@NonNull AudioItem audioItem);

    /**
     * 暂停播放
     */
    void pauseAudio();

    /**
     * 恢复播放
     */
    void resumeAudio();

    /**
     * 停止播放
     */
    void stopAudio();

    /**
     * 是否正在播放
     *
     * @return
     */
    boolean isPlaying();

    /**
     * 设置事件监听
     *
     * @param listener
     */
    void setListener(IPlayerListener listener);

    /**
     * 释放资源
     */
    void release();
}
