package com.dravaren.vtbrsdk.audio.base;

/**
 * The audio of one page: its background music, effects and voice, each played on its own channel.
 */
public class PageAudio {
    /**
     * One of VTAudioCtrl.TYPE_*: 1 system, 2 page reading, 3 finger reading.
     */
    public int type;
    public int priority;
    public AudioItem[] bgmItems;
    public AudioItem[] effectItems;
    public AudioItem[] voiceItems;
}
