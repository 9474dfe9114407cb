package com.dravaren.vtbrsdk.audio.himalaya;

/**
 * Result of {@link HimalayaService#getHimalayaAudio}.
 */
public interface HimalayaAudioCallback {

    /**
     * @param entity the response's info, null if it had none
     */
    void onGetAudioSuccess(HimalayaAudioEntity entity);

    void onGetAudioFail(int code, String msg);
}
