/*
 * Stand-in for ExoPlayer 2's ExoPlaybackException (not served here): the error type and message.
 */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    /** The source could not be opened or read. */
    public static final int TYPE_SOURCE = 0;

    public final int type;

    ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }
}
