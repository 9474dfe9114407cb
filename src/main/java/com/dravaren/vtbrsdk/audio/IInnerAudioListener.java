package com.dravaren.vtbrsdk.audio;

/**
 * Events of a playlist of {@link VTAudioPlayer}; id is the AudioItem id.
 */
interface IInnerAudioListener {

    void onPrepared(String url, int id);

    /**
     * The whole playlist has finished.
     */
    void onComplete(String url, int id);

    void onError(String url, int id, int errorCode, String exception);
}
