/*
 * Groups four VTAudioPlayer channels (voice, background music, effect and view click) behind one
 * object, so callers pick a channel by method instead of holding players themselves. Each player
 * gets its own tag, is readied by init and freed by release. Only the voice player receives a
 * listener.
 */
package com.dravaren.vtbrsdk.audio;

import android.content.Context;

import com.dravaren.vtbrsdk.audio.base.AudioItem;

class AudioWrapper implements IAudioBase{

    private static final String TAG = "AudioWrapper";

    private VTAudioPlayer voicePlayer;
    private VTAudioPlayer bgmPlayer;
    private VTAudioPlayer effectPlayer;
    private VTAudioPlayer viewClickPlayer;

    /**
     * All four players are created here, so every other method uses them without null checks.
     */
    AudioWrapper() {
        voicePlayer = new VTAudioPlayer("voice");
        bgmPlayer = new VTAudioPlayer("bgm");
        effectPlayer = new VTAudioPlayer("effect");
        viewClickPlayer = new VTAudioPlayer("viewClick");
    }

    @Override
    public void init(Context context) {
        voicePlayer.init(context);
        bgmPlayer.init(context);
        effectPlayer.init(context);
        viewClickPlayer.init(context);
    }

    @Override
    public void release() {
        // Playback is stopped and the voice listener detached before the players are released; the
        // view-click player is not stopped first, only released.
        stopAllAudios();
        setVoiceListener(null);
        voicePlayer.release();
        bgmPlayer.release();
        effectPlayer.release();
        viewClickPlayer.release();
    }

    void setVoiceListener(IInnerAudioListener listener) {
        voicePlayer.setListener(listener);
    }

    void playBgmAudio(AudioItem[] items) {
        bgmPlayer.playAudios(items);
    }

    void playVoiceAudio(AudioItem[] items) {
        voicePlayer.playAudios(items);
    }

    void playEffectAudio(AudioItem[] items) {
        effectPlayer.playAudios(items);
    }

    void playViewClickAudio(AudioItem[] items) {
        viewClickPlayer.playAudios(items);
    }

    /**
     * The bulk pause, resume and stop methods cover voice, background music and effect only;
     * view-click sounds are left alone.
     */
    void pauseAllAudios() {
        bgmPlayer.pauseAudio();
        voicePlayer.pauseAudio();
        effectPlayer.pauseAudio();
    }

    void resumeAllAudios() {
        bgmPlayer.resumeAudio();
        voicePlayer.resumeAudio();
        effectPlayer.resumeAudio();
    }

    void stopAllAudios() {
        bgmPlayer.stopAudio();
        voicePlayer.stopAudio();
        effectPlayer.stopAudio();
    }

    void stopAllAudiosButBgm() {
        voicePlayer.stopAudio();
        effectPlayer.stopAudio();
    }

    void stopEffectAudio() {
        effectPlayer.stopAudio();
    }

    /**
     * True only when neither voice nor effect is playing; background music and view-click sounds
     * are ignored.
     */
    boolean isAllAudiosStopButBgm() {
        return !(voicePlayer.isPlaying() || effectPlayer.isPlaying());
    }

    boolean isVoicePlaying() {
        return voicePlayer.isPlaying();
    }

    /**
     * This voice-channel priority is the bar that prioritized audio in VTAudioCtrl must meet
     * before it may play.
     */
    int getCurrentVoicePriority() {
        return voicePlayer.getPriority();
    }
}
