/*
 * Stand-in for ExoPlayer 2's com.google.android.exoplayer2.Player (not served here): only the
 * playback states and the listener that VTExoPlayer uses.
 */
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /**
     * Receives state changes and errors on the player's looper; every method has an empty default.
     */
    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }
    }
}
