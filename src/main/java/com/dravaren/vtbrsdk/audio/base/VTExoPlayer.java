/*
 * Plays one AudioItem at a time with ExoPlayer, turning the item's srcType and url into an asset,
 * file or network Uri and a progressive media source. All access to the ExoPlayer goes through
 * runOnMainThread: the call runs directly when already on the main thread, otherwise it is posted
 * to mMainHandler, and only isPlaying waits, for at most a second, for a result. ExoPlayer state
 * changes become the IPlayerListener callbacks onPrepared, onComplete and onError, each carrying
 * the url last passed to playAudio. init must run first; before it, and once release has cleared
 * the player, the playback calls return early and isPlaying reports false.
 */
package com.dravaren.vtbrsdk.audio.base;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceEventListener;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.dravaren.vtbrsdk.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ExoPlayer播放器
 */
public class VTExoPlayer implements IVTPlayer {
    /**
     * Also passed as the application name in the user agent for network requests, so the
     * per-instance suffix shows up there as well as in logs.
     */
    private String TAG = VTExoPlayer.class.getSimpleName();
    private Context mContext;
    @Nullable
    private SimpleExoPlayer mExoPlayer;
    private DefaultDataSourceFactory mDefaultDataSourceFactory;
    @Nullable
    private Handler mAudioHandler, mMainHandler;
    private IPlayerListener mListener;
    private String mUrl;
    private MediaSource mMediaSource;

    public VTExoPlayer() {
        this(null);
    }

    /**
     * 多个播放器，请务必通过子TAG区分，以免log不好定位问题
     *
     * @param tag
     */
    public VTExoPlayer(String tag) {
        if (tag != null) {
            TAG = TAG + "-" + tag;
        }
    }

    @Override
    public void init(@NonNull Context context) {
        mContext = context;
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(mContext, new DefaultTrackSelector());
        // This listener is the only path by which ExoPlayer events reach mListener.
        mExoPlayer.addListener(playerEventListener);
        mAudioHandler = new Handler(Looper.getMainLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
        mDefaultDataSourceFactory = new DefaultDataSourceFactory(mContext,
                Util.getUserAgent(mContext, TAG));
    }

    @Override
    public void playAudio(@NonNull AudioItem audioItem) {
        if (mExoPlayer == null) {
            return;
        }
        // Set on the calling thread before play is posted, so callbacks for the new item already
        // report its url.
        mUrl = audioItem.getUrl();
        runOnMainThread(() -> {
            play(audioItem);
            return null;
        }, null);
    }

    @Override
    public void pauseAudio() {
        if (mExoPlayer == null) {
            return;
        }
        runOnMainThread(() -> {
            mExoPlayer.setPlayWhenReady(false);
            return null;
        }, null);

    }

    @Override
    public void resumeAudio() {
        if (mExoPlayer == null) {
            return;
        }
        runOnMainThread(() -> {
            mExoPlayer.setPlayWhenReady(true);
            return null;
        }, null);
    }

    @Override
    public void stopAudio() {
        if (mExoPlayer == null) {
            return;
        }
        runOnMainThread(() -> {
            mExoPlayer.stop(true);
            return null;
        }, null);
    }

    @Override
    public boolean isPlaying() {
        if (mExoPlayer == null) {
            return false;
        }
        // A non-null default makes runOnMainThread wait for the answer; on timeout or interrupt it
        // yields false.
        Boolean isPlaying = runOnMainThread(this::checkPlaying, false);
        return isPlaying != null ? isPlaying : false;
    }

    @Override
    public void setListener(IPlayerListener listener) {
        mListener = listener;
    }

    @Override
    public void release() {
        if (null == mExoPlayer) {
            return;
        }
        // From another thread this only posts releaseMedia; the fields below are cleared at once,
        // so no further listener callback is forwarded even before the player is actually
        // released.
        runOnMainThread(()->{
            releaseMedia();
            return null;
        }, null);
        mContext = null;
        mUrl = null;
        mListener = null;
        mAudioHandler = null;
        mMainHandler = null;
    }

    private void play(AudioItem item) {
        Uri audioUri = generateUri(item.getUrl(), item.getSrcType());
        // The source reads one file or stream through the DefaultDataSourceFactory, which handles
        // asset, file and http(s) Uris alike.
        mMediaSource = new ProgressiveMediaSource.Factory(mDefaultDataSourceFactory)
                .createMediaSource(audioUri);
        // Set before prepare so playback begins as soon as the source is ready, with no separate
        // start call.
        mExoPlayer.setPlayWhenReady(true);
        if (item.isLoop()) {
            // Loop items play the source three times back to back; STATE_ENDED, and with it
            // onComplete, comes only after the third pass.
            mExoPlayer.prepare(new LoopingMediaSource(mMediaSource, 3));
        } else {
            mExoPlayer.prepare(mMediaSource);
        }
    }

    private boolean checkPlaying() {
        if (mExoPlayer == null) {
            return false;
        }
        // Buffering, idle, ended and paused all read as not playing.
        return mExoPlayer.getPlaybackState() == Player.STATE_READY && mExoPlayer.getPlayWhenReady();
    }

    private void releaseMedia() {
        Objects.requireNonNull(mExoPlayer).release();
        mExoPlayer = null;
        mMediaSource = null;
        mDefaultDataSourceFactory = null;
    }

    private Player.EventListener playerEventListener = new Player.EventListener() {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Fires on every change into READY with playWhenReady true, so a resume or the end of
            // rebuffering reports onPrepared again.
            if (playbackState == Player.STATE_READY && playWhenReady) {
                LogUtils.v(TAG, "onPlayerStateChanged: Prepared");
                if (null != mListener) {
                    mListener.onPrepared(mUrl);
                }
            }
            if (playbackState == Player.STATE_ENDED) {
                LogUtils.v(TAG, "onPlayerStateChanged: Complete");
                if (null != mListener && mExoPlayer != null) {
                    // Duration in ms, cast to int; VTAudioPlayer uses it to time the next item in
                    // its playlist.
                    mListener.onComplete(mUrl, (int) mExoPlayer.getDuration());
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            LogUtils.d(TAG, "onPlayerError");
            if (null != mListener) {
                // The ExoPlaybackException type (source, renderer or unexpected) is passed on as
                // the error code.
                mListener.onError(mUrl, error.type, error.getMessage());
            }
        }
    };
    /**
     * Logs each media-source event by name and then runs the default handling.
     */
    private DefaultMediaSourceEventListener defaultMediaSourceEventListener = new DefaultMediaSourceEventListener() {

        @Override
        public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            LogUtils.d(TAG, "onMediaPeriodCreated");
            super.onMediaPeriodCreated(windowIndex, mediaPeriodId);
        }

        @Override
        public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            LogUtils.d(TAG, "onMediaPeriodReleased");
            super.onMediaPeriodReleased(windowIndex, mediaPeriodId);
        }

        @Override
        public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                  MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            LogUtils.d(TAG, "onLoadStarted");
            super.onLoadStarted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }

        @Override
        public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                    MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            LogUtils.d(TAG, "onLoadCompleted");
            super.onLoadCompleted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }

        @Override
        public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                   MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            LogUtils.d(TAG, "onLoadCanceled");
            super.onLoadCanceled(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }

        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData, IOException error,
                                boolean wasCanceled) {
            LogUtils.d(TAG, "onLoadError");
            super.onLoadError(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, error, wasCanceled);
        }

        @Override
        public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            LogUtils.d(TAG, "onReadingStarted");
            super.onReadingStarted(windowIndex, mediaPeriodId);
        }

        @Override
        public void onUpstreamDiscarded(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                        MediaSourceEventListener.MediaLoadData mediaLoadData) {
            LogUtils.d(TAG, "onUpstreamDiscarded");
            super.onUpstreamDiscarded(windowIndex, mediaPeriodId, mediaLoadData);
        }

        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                              MediaSourceEventListener.MediaLoadData mediaLoadData) {
            LogUtils.d(TAG, "onDownstreamFormatChanged");
            super.onDownstreamFormatChanged(windowIndex, mediaPeriodId, mediaLoadData);
        }
    };

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    @Nullable
    private <T> T runOnMainThread(MethodWrapper<T> wrapper, T def) {
        // On the main thread the call runs inline and its real result is returned, even when def
        // is null.
        if (isMainThread()) {
            return wrapper.invoke();
        }
        // Off the main thread the call is posted; a caller with a default waits for its value.
        if (mMainHandler != null) {
            ObjectWrapper<T> ret = new ObjectWrapper<>();
            CountDownLatch done = new CountDownLatch(1);
            mMainHandler.post(()->{
                ret.set(wrapper.invoke());
                done.countDown();
            });
            // A null default returns null without waiting. The wait is bounded, so a caller that
            // holds a lock the main thread is waiting for gets the default instead of hanging.
            try {
                return def == null || !done.await(1, TimeUnit.SECONDS) ? def : ret.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
                return def;
            }
        }
        // Reached once release has cleared mMainHandler: nothing runs and def is returned.
        return def;
    }

    @Nullable
    private Uri generateUri(String audioUrl, int srcType) {
        Uri audioUri = null;
        // Any srcType other than 1, 2 or 3 leaves the Uri null.
        switch (srcType) {
            case 1: // assets 资源
                String fileUrl = "file:///android_asset/" + audioUrl;
                audioUri = Uri.parse(fileUrl);
                break;
            case 2: // 本地文件
                File file = new File(audioUrl);
                audioUri = Uri.fromFile(file);
                break;
            case 3: // 网络链接
                audioUri = Uri.parse(audioUrl);
                break;
        }
        return audioUri;
    }

    /**
     * Lets one lambda shape serve both actions, which return null, and queries such as
     * checkPlaying.
     */
    private interface MethodWrapper<T> {
        T invoke();
    }
}
