/*
 * Wraps android MediaPlayer to play one asset or URL at a time, preparing synchronously on the
 * calling thread and tracking progress in mState through the IDLE to ERROR constants. play stops
 * and releases any previous player before building a fresh one, so each call starts from a new
 * MediaPlayer. Failures are reported through IPlayerListener with the negative ERROR_ codes and
 * are also returned to the caller. Releasing is handed to a single-thread executor, so
 * MediaPlayer.release runs off the caller's thread and releases run one after another. init must
 * be called before local playback, since asset files are opened through its AssetManager.
 */
package com.dravaren.vtbrsdk.audio.base;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.dravaren.vtbrsdk.utils.LogUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * MediaPlayer播的原生封装
 */
@Deprecated
public class BasePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "BasePlayer";

    public static final int ERROR_URL_INVALID = -1;
    public static final int ERROR_INITIALIZE = -2;
    public static final int ERROR_RELEASE = -3;
    public static final int ERROR_CHECK_PLAYING = -4;
    public static final int ERROR_AUDIOS_EMPTY = -5;
    public static final int ERROR_MEDIA_ONERROR = -6;
    public static final int IDLE = 0;
    public static final int INITIALIZED = 1;
    public static final int PREPARING = 2;
    public static final int PREPARED = 3;
    public static final int PLAYING = 4;
    public static final int PAUSED = 5;
    public static final int STOPPED = 6;
    public static final int COMPLETED = 7;
    public static final int RELEASED = 8;
    public static final int ERROR = 9;

    protected IPlayerListener mListener;
    protected int mState;
    protected String mUrl;
    protected static final int PER_SECOND = 1000;
    private AssetManager mAssertMgr = null;
    private MediaPlayer mMediaPlayer;
    /**
     * One thread, so queued releases run in order and never in parallel.
     */
    private ExecutorService mCachedThreadPool = Executors.newSingleThreadExecutor();

    protected BasePlayer() {
    }

    public void init(Context context) {
        mAssertMgr = context.getAssets();
    }

    public void setListener(IPlayerListener listener) {
        mListener = listener;
    }

    protected int play(String url, boolean isLooping, boolean isLocal) {
        LogUtils.d(TAG, "url=" + url + ", isLocal=" + isLocal);
        // An empty or null url is reported and returned without touching the current player.
        if (TextUtils.isEmpty(url)) {
            if (null != mListener) {
                mListener.onError(url, ERROR_URL_INVALID, "url is invalid");
            }
            return ERROR_URL_INVALID;
        }
        // The previous MediaPlayer is stopped if running and released either way before the new
        // one is built.
        stop();
        LogUtils.d(TAG, "stop finish");
        // 创建新对象
        mMediaPlayer = new MediaPlayer();
        // 设置播放器的监听
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mUrl = url;
        LogUtils.d(TAG, "init finish");
        mMediaPlayer.reset();
        mState = IDLE;

        try {
            if (isLocal) {
                if (mAssertMgr == null) {
                    // Without an AssetManager (init not called), local play reports an error.
                    if (null != mListener) {
                        mListener.onError(url, ERROR_URL_INVALID, "assets not initialized");
                    }
                    return ERROR_URL_INVALID;
                }
                // Here url is a path inside the app's assets; the descriptor's offset and length
                // locate the asset inside the package file.
                AssetFileDescriptor fd = mAssertMgr.openFd(url);
                mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                //这里url是一个网络链接
                mMediaPlayer.setDataSource(url);
            }
            LogUtils.d(TAG, "setDataSource finish");
            mState = INITIALIZED;
            mMediaPlayer.setLooping(isLooping);
        } catch (IOException e) {
            e.printStackTrace();
            if (null != mListener) {
                mListener.onError(url, ERROR_INITIALIZE, "initialize occur exception");
            }
            return ERROR_INITIALIZE;
        }

        // 同步准备并开始播放
        mState = PREPARING;
        // prepare blocks until the source is ready, so for a network url the calling thread waits
        // on the network.
        try {
            mMediaPlayer.prepare();
            mState = PREPARED;
            mMediaPlayer.start();
            LogUtils.d(TAG, "prepare and start finish");
            mState = PLAYING;
        } catch (IOException e) {
            e.printStackTrace();
            // A prepare failure returns ERROR_RELEASE without a listener callback and leaves
            // mState at PREPARING.
            return ERROR_RELEASE;
        }

        return 0;
    }

    protected void pause() {
        // Checks mState, not the MediaPlayer, so only a player that play moved to PLAYING is
        // paused.
        if (mMediaPlayer != null && isPlaying()) {
            mMediaPlayer.pause();
            mState = PAUSED;
        }
    }

    protected void resume() {
        // Resumes only from PAUSED, and only if the MediaPlayer itself is not already running.
        if (PAUSED == mState && (null != mMediaPlayer && !mMediaPlayer.isPlaying())) {
            mMediaPlayer.start();
            mState = PLAYING;
        }
    }

    protected void stop() {
        if (null != mMediaPlayer) {
            try {
                // isPlaying throws IllegalStateException on a released or errored player; it is
                // caught so the state change and release still go ahead.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
            }catch (IllegalStateException e){
            }
            mState = STOPPED;
            releaseMediaPlayer(mMediaPlayer);
        }
    }

    public boolean isPlaying() {
        // Reflects mState only; a player that finished on its own reads COMPLETED and then
        // RELEASED.
        return mState == PLAYING;
    }

    public int getState() {
        return mState;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mState = COMPLETED;
        // Completion releases the player, so mState ends as RELEASED rather than COMPLETED.
        releaseMediaPlayer(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mState = ERROR;
        // Returning false makes MediaPlayer call onCompletion next, which releases the player.
        return false;
    }

    private synchronized void releaseMediaPlayer(MediaPlayer mediaPlayer){
        LogUtils.d(TAG, "mState=" + mState + ", check=" + (mediaPlayer == null));
        if(mState == RELEASED){
            return;
        }
        // The one-element array lets the queued task clear its own reference in finally once
        // release has run.
        MediaPlayer[] mediaPlayers = new MediaPlayer[]{mediaPlayer};
        mCachedThreadPool.execute(()->{
            if (null != mediaPlayers[0]) {
                try {
                    mediaPlayers[0].release();
                }catch(IllegalStateException e){
                    e.printStackTrace();
                    // Release failures reach the listener with ERROR_RELEASE on the executor
                    // thread, not the caller's.
                    if (null != mListener) {
                        mListener.onError(mUrl, ERROR_RELEASE, "release occur exception");
                    }
                }finally {
                    mediaPlayers[0] = null;
                }
            }
        });
        // Set at once, before the queued release has actually run.
        mState = RELEASED;
    }
}
