/*
 * Plays one AudioItem at a time with Android's MediaPlayer, reporting preparation, completion and
 * errors to an IPlayerListener. Each public playback call is synchronized and posts its work to
 * one HandlerThread, so building, pausing, resuming and stopping the player run one after another
 * in posting order. Releasing a player is handed to a single-thread executor, and mState records
 * the lifecycle step that isPlaying, pauseAudio, resumeAudio and releaseMediaPlayer check. init
 * must run before any other call, and release must be the last one.
 */
package com.dravaren.vtbrsdk.audio.base;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dravaren.vtbrsdk.utils.LogUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 使用MediaPlayer实现的音频播放器
 */
@Deprecated
public class VTMediaPlayer implements IVTPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = VTMediaPlayer.class.getSimpleName();

    /**
     * Negative codes reported through the listener's onError; the MediaPlayer onError path
     * forwards the player's own what code instead.
     */
    public static final int ERROR_URL_INVALID = -1;
    public static final int ERROR_INITIALIZE = -2;
    public static final int ERROR_RELEASE = -3;
    public static final int ERROR_CHECK_PLAYING = -4;
    public static final int ERROR_AUDIOS_EMPTY = -5;
    public static final int ERROR_MEDIA_ONERROR = -6;

    /**
     * The looper of this thread runs every posted playback task, so play, pause, resume and stop
     * never overlap.
     */
    private HandlerThread mHandlerThread;
    //针对该handler，添加操作的顺寻是：stop()->removeCallbacksAndMessages(null)->post()
    private Handler mAudioHandler;
    /**
     * Current player; play() replaces it on the handler thread, and the posted pause, resume and
     * stop tasks read it there.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Tracked lifecycle step; isPlaying answers from it without asking MediaPlayer, and
     * releaseMediaPlayer uses RELEASED to skip a repeat release.
     */
    private PlayerState mState;
    //监听接口
    private IPlayerListener mListener;

    private Context mContext;
    //assets 文件管理
    private AssetManager mAssertMgr;
    //单线程执行器，用于释放MediaPlayer
    private ExecutorService mCachedThreadPool;

    /**
     * URL of the item play() last started; every listener report after that, including release
     * errors, carries this URL.
     */
    private String mUrl;

    /**
     * Creates the handler thread, its handler and the release executor that every other method
     * uses, so calling playAudio before this throws NullPointerException on mAudioHandler.
     */
    @Override
    public void init(Context context) {
        mContext = context;
        mAssertMgr = context.getAssets();
        //创建单线程执行器
        mCachedThreadPool = Executors.newSingleThreadExecutor();
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mAudioHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * A null or empty URL is reported as ERROR_URL_INVALID on the caller's thread and returns
     * before stopAudio, so the current sound keeps playing.
     */
    @Override
    public synchronized void playAudio(@NonNull final AudioItem item) {
        final String url = item.getUrl();
        if (TextUtils.isEmpty(url)) {
            if (null != mListener) {
                mListener.onError(url, ERROR_URL_INVALID, "url is invalid");
            }
            return;
        }

        // play() is posted after the stop, so the handler thread stops and releases the old
        // player before the new one is built.
        stopAudio();
        LogUtils.d(TAG, "stop finish");
        mAudioHandler.post(() -> play(item));
    }

    /**
     * Only a player whose tracked state is PLAYING is paused; otherwise the posted task does
     * nothing.
     */
    @Override
    public synchronized void pauseAudio() {
        mAudioHandler.post(() -> {
            final MediaPlayer mp = mMediaPlayer;
            if (null != mp && isPlaying()) {
                mp.pause();

                mState = PlayerState.PAUSED;
            }
        });
    }

    /**
     * Resumes only from PAUSED, so after a stop or completion this has no effect and playAudio is
     * needed instead.
     */
    @Override
    public synchronized void resumeAudio() {
        mAudioHandler.post(() -> {
            if (mState == PlayerState.PAUSED) {
                MediaPlayer mp = mMediaPlayer;
                if (null != mp && !mp.isPlaying()) {
                    mp.start();
                    mState = PlayerState.PLAYING;
                }
            }
        });
    }

    /**
     * Dropping all queued messages first also discards any pending pause, resume or play that had
     * not yet run.
     */
    @Override
    public synchronized void stopAudio() {
        //针对该handler，移除之前的所有消息，再添加操作
        mAudioHandler.removeCallbacksAndMessages(null);
        mAudioHandler.post(() -> {
            final MediaPlayer mp = mMediaPlayer;
            if (null != mp) {
                // isPlaying or stop can throw IllegalStateException when the player is in a state
                // that cannot answer; it is swallowed so the release below still runs.
                try {
                    if (mp.isPlaying()) {
                        mp.stop();
                    }
                } catch (IllegalStateException ignored) {
                }

                mState = PlayerState.STOPPED;
                releaseMediaPlayer(mp);
            }
        });
    }

    /**
     * True from the moment play() calls start() until a pause, stop, completion, error or release
     * changes mState.
     */
    @Override
    public synchronized boolean isPlaying() {
        return mState == PlayerState.PLAYING;
    }

    @Override
    public void setListener(IPlayerListener listener) {
        mListener = listener;
    }

    /**
     * After this the handler field is null, so any later playAudio, pauseAudio, resumeAudio or
     * stopAudio throws NullPointerException.
     */
    @Override
    public void release() {
        mAssertMgr = null;

        //针对该handler，移除之前的所有消息，再添加操作
        stopAudio();
        // The executor is shut down on the handler thread after the stop just posted has queued
        // its release, and the thread quits once both have run.
        mAudioHandler.post(mCachedThreadPool::shutdown);
        mAudioHandler = null;
        mHandlerThread.quitSafely();
        mHandlerThread = null;
    }

    /**
     * 初始化播放媒体使用的相关数据
     *
     * @param item  AudioItem
     */
    private void play(AudioItem item) {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);

        mUrl = item.getUrl();
        LogUtils.d(TAG, "init finish");

        /*
         * 由Idle进入idle
         */
        mMediaPlayer.reset();
        mState = PlayerState.IDLE;

        /*
         * 由Idle进入Initialize
         */
        try {
            // 1: assets目录下的资源
            if (item.getSrcType() == 1) {
                //添加加载assets目录下的音频文件
                if (mAssertMgr == null) {
                    // Returns with mState IDLE and without telling the listener.
                    return;
                }
                AssetFileDescriptor afd = mAssertMgr.openFd(item.getUrl());
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer keeps its own reference to the descriptor, so closing it right after
                // setDataSource is allowed.
                afd.close();
            } else {
                mMediaPlayer.setDataSource(item.getUrl());
            }

            LogUtils.d(TAG, "setDataSource finish");
            mState = PlayerState.INITIALIZED;
            mMediaPlayer.setLooping(item.isLoop());
        } catch (IOException e) {
            e.printStackTrace();
            if (null != mListener) {
                mListener.onError(item.getUrl(), ERROR_INITIALIZE, "initialize occur exception");
            }
            return;
        }

        /*
         * 由Initialize进入Prepare
         */
        mState = PlayerState.PREPARING;
        try {
            // Synchronous prepare; any pause, resume or stop posted meanwhile waits behind it.
            mMediaPlayer.prepare();

            mState = PlayerState.PREPARED;
            mMediaPlayer.start();
            LogUtils.d(TAG, "prepare and start finish");
            mState = PlayerState.PLAYING;
        } catch (IOException e) {
            // A prepare failure releases the player and sends an error to the listener.
            e.printStackTrace();
            releaseMediaPlayer(mMediaPlayer);
            if (null != mListener) {
                mListener.onError(item.getUrl(), ERROR_INITIALIZE, "prepare occur exception");
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (null != mListener) {
            mListener.onPrepared(mUrl);
        }
    }

    /**
     * The duration is read before releasing because the player can no longer be queried after
     * release; a looping item never reaches this callback.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mState = PlayerState.COMPLETED;
        int duration = mp.getDuration();
        releaseMediaPlayer(mp);
        if (null != mListener) {
            mListener.onComplete(mUrl, duration);
        }
    }

    /**
     * Returning false makes MediaPlayer also call onCompletion, which then releases the player and
     * reports completion after this error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mState = PlayerState.ERROR;
        if (null != mListener) {
            mListener.onError(mUrl, what, String.valueOf(extra));
        }

        return false;
    }

    /**
     * 释放资源文件或者停止音频播放的时候需要release
     *
     * @param mp MediaPlayer
     */
    private synchronized void releaseMediaPlayer(MediaPlayer mp) {
        LogUtils.d(TAG, "mState=" + mState + ", check=" + (null == mp));
        if (mState == PlayerState.RELEASED) {
            return;
        }
        // A one-element array lets the lambda clear its reference once release has run, since the
        // captured variable itself must stay effectively final.
        final MediaPlayer[] mpAdapters = {mp};

        mCachedThreadPool.execute(() -> {
            if (null != mpAdapters[0]) {
                try {
                    mpAdapters[0].release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    if (null != mListener) {
                        mListener.onError(mUrl, ERROR_RELEASE, "release occur exception");
                    }
                } finally {
                    mpAdapters[0] = null;
                }
            }
        });
        mState = PlayerState.RELEASED;
    }

    /**
     * 播放器片段状态
     */
    private enum PlayerState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        STOPPED,
        COMPLETED,
        RELEASED,
        ERROR,
    }
}
