/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (not served here). It decodes nothing and makes no
 * sound: prepare() reports STATE_BUFFERING, reads the whole source on a loading thread (asset,
 * file or http(s), through the source's data source factory), then on the player's looper reports
 * STATE_READY, and STATE_ENDED once the audio's estimated duration (byte size at the bitrate of the
 * first MP3 frame header, 128 kbps if none; times the loop count) has run while playWhenReady.
 * A source that cannot be read gives onPlayerError (TYPE_SOURCE) and STATE_IDLE.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    /** Duration while none is known (ExoPlayer's C.TIME_UNSET). */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final int[] KBPS_MPEG1_L3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] KBPS_MPEG2_L3 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

    private final Handler handler;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endRunnable = this::onEnded;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    /** Bumped by prepare, stop and release so a load still running is ignored when it reports. */
    private int generation;
    private long durationMs = TIME_UNSET;
    private int loopCount = 1;
    private long playedMs;
    private long resumedAtMs = -1;

    SimpleExoPlayer(Context context) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        if (released) {
            return;
        }
        stopClock();
        int gen = ++generation;
        MediaSource media = mediaSource;
        loopCount = 1;
        if (mediaSource instanceof LoopingMediaSource) {
            loopCount = Math.max(1, ((LoopingMediaSource) mediaSource).getLoopCount());
            media = ((LoopingMediaSource) mediaSource).getChildSource();
        }
        durationMs = TIME_UNSET;
        playedMs = 0;
        setState(STATE_BUFFERING);
        final MediaSource toLoad = media;
        new Thread(() -> {
            long duration = 0;
            IOException error = null;
            try {
                duration = estimateDurationMs(toLoad);
            } catch (IOException e) {
                error = e;
            } catch (RuntimeException e) {
                error = new IOException(e);
            }
            final long d = duration;
            final IOException err = error;
            handler.post(() -> onLoaded(gen, d, err));
        }, "ExoPlayerStandIn:Loader").start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (playbackState == STATE_READY) {
            if (playWhenReady) {
                startClock();
            } else {
                stopClock();
            }
        }
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /** Duration of one play of the source in ms, TIME_UNSET until it has loaded. */
    public long getDuration() {
        return durationMs;
    }

    /** Stops loading and playback; reset also forgets the source and its duration. */
    public void stop(boolean reset) {
        if (released) {
            return;
        }
        generation++;
        stopClock();
        playedMs = 0;
        if (reset) {
            durationMs = TIME_UNSET;
            loopCount = 1;
        }
        setState(STATE_IDLE);
    }

    /** Stops everything without telling the listeners; the player cannot be used afterwards. */
    public void release() {
        generation++;
        stopClock();
        released = true;
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    private void onLoaded(int gen, long duration, IOException error) {
        if (gen != generation) {
            return;
        }
        if (error != null) {
            ExoPlaybackException e = new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, error);
            for (EventListener l : listeners) {
                l.onPlayerError(e);
            }
            setState(STATE_IDLE);
            return;
        }
        durationMs = duration;
        playbackState = STATE_READY;
        if (playWhenReady) {
            startClock();
        }
        notifyState();
    }

    private void onEnded() {
        stopClock();
        playedMs = durationMs * loopCount;
        setState(STATE_ENDED);
    }

    private void startClock() {
        resumedAtMs = SystemClock.uptimeMillis();
        handler.removeCallbacks(endRunnable);
        handler.postDelayed(endRunnable, Math.max(0, durationMs * loopCount - playedMs));
    }

    private void stopClock() {
        handler.removeCallbacks(endRunnable);
        if (resumedAtMs >= 0) {
            playedMs += SystemClock.uptimeMillis() - resumedAtMs;
            resumedAtMs = -1;
        }
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (EventListener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /** Reads the whole source; runs on the loading thread. */
    private static long estimateDurationMs(MediaSource source) throws IOException {
        if (!(source instanceof ProgressiveMediaSource)) {
            throw new IOException("unsupported source " + source);
        }
        byte[] head = new byte[16 * 1024];
        int headLen = 0;
        long size = 0;
        try (InputStream in = ((ProgressiveMediaSource) source).open()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                int copy = Math.min(n, head.length - headLen);
                System.arraycopy(buf, 0, head, headLen, copy);
                headLen += copy;
                size += n;
            }
        }
        int start = 0;
        if (headLen >= 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            // ID3v2 tag: 10-byte header + syncsafe size (+ 10-byte footer if flagged).
            start = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f))
                    + ((head[5] & 0x10) != 0 ? 10 : 0);
        }
        int kbps = 128;
        for (int i = start; i + 2 < headLen; i++) {
            if ((head[i] & 0xff) == 0xff && (head[i + 1] & 0xe0) == 0xe0) {
                int version = (head[i + 1] >> 3) & 3;
                int layer = (head[i + 1] >> 1) & 3;
                int rate = layer == 1 ? (version == 3 ? KBPS_MPEG1_L3 : KBPS_MPEG2_L3)[(head[i + 2] >> 4) & 0xf] : 0;
                if (rate > 0) {
                    kbps = rate;
                    start = i;
                    break;
                }
            }
        }
        return Math.max(0, size - start) * 8 / kbps;
    }
}
