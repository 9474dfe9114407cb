package com.dravaren.vtbrsdk.listener;

/**
 * @Description IAudioStateListener 音频状态回调接口, called on the main thread
 */
public interface IAudioStateListener {

    /**
     * 音频开始播放
     *
     * @param type one of VTAudioCtrl.TYPE_* (1 system, 2 page reading, 3 finger reading)
     * @param id   the audio's id (the page id for page voice)
     */
    void onAudioStart(int type, int id);

    /**
     * 音频播放完成 (the whole voice playlist)
     *
     * @param type one of VTAudioCtrl.TYPE_*
     * @param id   the audio's id
     */
    void onAudioComplete(int type, int id);
}
