/*
 * Stand-in for ExoPlayer 2's DefaultTrackSelector (not served here): selects nothing.
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
}
