package com.dravaren.vtbrsdk.audio.himalaya;

/**
 * The audio the provider API gives for one page.
 */
public class HimalayaAudioEntity {
    private String audioUrl;

    public String getAudioUrl() {
        return audioUrl;
    }
}
