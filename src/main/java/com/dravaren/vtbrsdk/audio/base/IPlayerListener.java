package com.dravaren.vtbrsdk.audio.base;

/**
 * Events of one player ({@link IVTPlayer}).
 */
public interface IPlayerListener {

    /**
     * The audio is ready and starts playing.
     */
    void onPrepared(String url);

    void onError(String url, int errCode, String errInfo);

    /**
     * @param durationMs the played audio's duration in milliseconds
     */
    void onComplete(String url, int durationMs);
}
