/*
 * Routes system, page and view-click audio to the channels of one AudioWrapper, and reports voice
 * start and completion to registered listeners on the main thread. The single instance from
 * getInstance needs init before playback; init builds the handler, wrapper, inner listener and
 * HimalayaService, and release tears them down. After release, play calls return quietly until
 * init runs again. Voice items carry a priority that is checked against the voice player's current
 * one, and page audio interrupts whatever is playing. The inner listener keeps the type set by the
 * latest play call, and events report that type.
 */
package com.dravaren.vtbrsdk.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.PageAudio;
import com.dravaren.vtbrsdk.audio.himalaya.HimalayaAudioCallback;
import com.dravaren.vtbrsdk.audio.himalaya.HimalayaService;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.utils.BehaviorTracker;
import com.dravaren.vtbrsdk.utils.LogUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class VTAudioCtrl implements IAudioBase{

    private static final String TAG = VTAudioCtrl.class.getSimpleName();
    /**
     * These values are set into the inner listener and passed to IAudioStateListener callbacks; a
     * page sets whatever PageAudio.type holds.
     */
    public static final int TYPE_SYS_AUDIO = 1;
    public static final int TYPE_PAGE_READING_AUDIO = 2;
    public static final int TYPE_PAGE_FINGER_AUDIO = 3;
    @Nullable
    private AudioWrapper mAudioWrapper;
    @Nullable
    private PageAudio mCurrentPageAudio;
    private Handler mMainUiHandler;
    /**
     * This list is changed from the caller's thread but read inside main-thread posts; each loop
     * over it walks a snapshot, so a change during the loop neither skips nor repeats a listener.
     */
    private CopyOnWriteArrayList<IAudioStateListener> mAudioListeners = new CopyOnWriteArrayList<>();
    private AudioInnerListener mAudioInnerListener;
    private HimalayaService mHimalayaService;

    private VTAudioCtrl() {}

    public static VTAudioCtrl getInstance() {
        return SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        private static final VTAudioCtrl sInstance = new VTAudioCtrl();
    }

    @Override
    public void init(Context context) {
        // The handler targets the main looper, so listener callbacks run on the UI thread.
        mMainUiHandler = new Handler(Looper.getMainLooper());
        mAudioInnerListener = new AudioInnerListener();
        mAudioWrapper = new AudioWrapper();
        mAudioWrapper.init(context);
        // Only the voice player reports events, so listeners hear about voice items alone.
        mAudioWrapper.setVoiceListener(mAudioInnerListener);
        mHimalayaService = new HimalayaService();
        mCurrentPageAudio = null;
    }

    @Override
    public void release() {
        if(mAudioWrapper != null) {
            mAudioWrapper.release();
        }
        mAudioWrapper = null;
        mAudioListeners.clear();
        // release uses the handler and HimalayaService without null checks, so init must have run
        // first; pending listener posts are dropped here.
        mMainUiHandler.removeCallbacksAndMessages(null);
        mMainUiHandler = null;
        mHimalayaService.cancelAll();
        mCurrentPageAudio = null;
    }

    public void registerAudioStateListener(@NonNull IAudioStateListener listener) {
        mAudioListeners.add(listener);
    }

    public void unRegisterAudioStateListener(IAudioStateListener listener) {
        mAudioListeners.remove(listener);
    }

    public synchronized void playSysAudio(AudioItem item) {
        if(mAudioWrapper == null) {
            return;
        }
        if(item == null) {
            return;
        }
        LogUtils.i(TAG, "audio: " + item);
        // Only type 1 (voice) items face the priority check: priority 3 while the voice channel
        // holds 5 is refused, while 5 against 5 plays.
        if(item.getType() == 1 && !checkPriorityAvailable(item.getPriority())) {
            LogUtils.v(TAG, "priority is bellow current priority, can't play");
            return;
        }

        // type 4 is a view click sound and leaves the current voice type unchanged
        if (item.getType() != 4) {
            mAudioInnerListener.setType(TYPE_SYS_AUDIO);
        }

        playAudiosTruly(item);
    }

    public void playSysAudios(AudioItem[] items) {
        synchronized (this) {
            if (mAudioWrapper == null) {
                return;
            }
            if (items == null || items.length == 0) {
                return;
            }

            // The batch is all-or-nothing. For example, with [effect, voice of priority 1] against
            // a current priority of 4, the voice fails the check and the effect does not play
            // either.
            for (AudioItem item : items) {
                if (item.getType() == 1 && !checkPriorityAvailable(item.getPriority())) {
                    return;
                }
            }
            // Unlike playSysAudio, the type is set here even when every item is a view click.
            mAudioInnerListener.setType(TYPE_SYS_AUDIO);
            for (AudioItem item : items) {
                playAudiosTruly(item);
            }
        }
    }

    public synchronized void playPageAudio(@NonNull PageAudio pageAudio) {
        if(mAudioWrapper == null) {
            return;
        }
        // A page below the current voice priority neither interrupts the playing audio nor is
        // remembered for replay.
        if(!checkPriorityAvailable(pageAudio.priority)) {
            LogUtils.w(TAG, "priority bellow current priority, can't play");
            return;
        }
        mCurrentPageAudio = pageAudio;
        //页面音频采用打断的方式播放
        stopAllAudios();
        mAudioInnerListener.setType(pageAudio.type);
        // Channels start in the order background music, voice, effect; a null or empty array for a
        // channel is skipped.
        playAudiosTruly(pageAudio.bgmItems, 2);
        playAudiosTruly(pageAudio.voiceItems, 1);
        playAudiosTruly(pageAudio.effectItems, 3);

    }

    public synchronized void stopAllAudios() {
        if(mAudioWrapper != null) {
            mAudioWrapper.stopAllAudios();
        }
    }

    /**
     * Pause and resume are not synchronized, unlike stop, and through AudioWrapper they skip the
     * view-click player.
     */
    public void pauseAllAudios() {
        if(mAudioWrapper != null) {
            mAudioWrapper.pauseAllAudios();
        }
    }

    public void resumeAllAudios() {
        if(mAudioWrapper != null) {
            mAudioWrapper.resumeAllAudios();
        }
    }

    /**
     * Replay goes through playPageAudio, so it passes the priority check again and interrupts
     * current audio.
     */
    public void replayPageAudio() {
        if(mCurrentPageAudio != null) {
            playPageAudio(mCurrentPageAudio);
        }
    }

    public boolean isVoicePlaying() {
        if(mAudioWrapper != null) {
            return mAudioWrapper.isVoicePlaying();
        }
        return false;
    }

    /**
     * Returns false when the wrapper is gone, so before init or after release the answer is "not
     * stopped".
     */
    public synchronized boolean isAllStopButBgm() {
        if(mAudioWrapper != null) {
            return mAudioWrapper.isAllAudiosStopButBgm();
        }
        return false;
    }

    /**
     * Returns 0 before the first init; release does not clear the listener, so the last type
     * survives it.
     */
    public int getCurrentVoiceType() {
        if(mAudioInnerListener != null) {
            return mAudioInnerListener.getType();
        }
        return 0;
    }

    /**
     * Passes the base SDK device id. The service is created in init, so this needs init first.
     */
    public void getHimalayaAudio(String albumId, String name, @Nullable HimalayaAudioCallback callback) {
        mHimalayaService.getHimalayaAudio(albumId, name, VTBaseSDKManager.getInstance().getDeviceID(), callback);
    }

    private class AudioInnerListener implements IInnerAudioListener{

        /**
         * The type is shared by all voice items rather than stored per item, so an event reports
         * whichever type was set most recently.
         */
        private int type = TYPE_SYS_AUDIO;

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        @Override
        public void onPrepared(String url, int id) {
            // Only page reading audio is tracked by BehaviorTracker, keyed by the id the player
            // reports.
            if (type == TYPE_PAGE_READING_AUDIO) {
                LogUtils.i(TAG, "url=" + url + ", id=" + id);
                BehaviorTracker.getInstance().startPageAudio(id);
            }

            // The type is taken now, so the event carries the type of this audio even if another
            // audio changes it before the post runs.
            final int audioType = type;
            mMainUiHandler.post(() -> {
                for (IAudioStateListener listener : mAudioListeners) {
                    if(listener == null) {
                        break;
                    }
                    listener.onAudioStart(audioType, id);
                }

            });
        }

        @Override
        public void onComplete(String url, int id) {
            if (type == TYPE_PAGE_READING_AUDIO) {
                LogUtils.i(TAG, "url=" + url + ", id=" + id);
                BehaviorTracker.getInstance().stopPageAudio(id);
            }

            final int audioType = type;
            mMainUiHandler.post(() -> {
                for (IAudioStateListener listener : mAudioListeners) {
                    if(listener == null) {
                        break;
                    }
                    listener.onAudioComplete(audioType, id);
                }

            });
        }

        @Override
        public void onError(String url, int id, int errorCode, String exception) {
        }
    }

    /**
     * Equal priority passes, so new audio of the same rank may replace the current voice. Callers
     * must already have checked that mAudioWrapper is not null.
     */
    private boolean checkPriorityAvailable(int priority) {
        LogUtils.i(TAG,"priority=" + priority + ", curPriority=" + mAudioWrapper.getCurrentVoicePriority());
        return priority >= mAudioWrapper.getCurrentVoicePriority();
    }

    /**
     * A single item is routed by its own type.
     */
    private void playAudiosTruly(AudioItem item) {
        if(item == null) {
            return;
        }
        if(mAudioWrapper == null) {
            return;
        }

        playAudiosTruly(new AudioItem[]{item}, item.getType());

    }

    // type: 1 voice, 2 background music, 3 effect, 4 view click
    private void playAudiosTruly(@Nullable AudioItem[] items, int type) {
        if (items == null || items.length == 0) {
            return;
        }
        if(mAudioWrapper == null) {
            return;
        }
        // Any other type value is dropped without playing.
        switch (type) {
            case 1:
                mAudioWrapper.playVoiceAudio(items);
                break;
            case 2:
                mAudioWrapper.playBgmAudio(items);
                break;
            case 3:
                mAudioWrapper.playEffectAudio(items);
                break;
            case 4:
                mAudioWrapper.playViewClickAudio(items);
                break;
            default:
                break;
        }
    }
}
