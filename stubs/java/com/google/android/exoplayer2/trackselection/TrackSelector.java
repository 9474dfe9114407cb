/*
 * Stand-in for ExoPlayer 2's TrackSelector (not served here): a parameter type only.
 */
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
