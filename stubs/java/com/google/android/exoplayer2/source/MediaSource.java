/*
 * Stand-in for ExoPlayer 2's MediaSource (not served here): a marker type, plus the nested
 * MediaPeriodId named by the event listener's methods.
 */
package com.google.android.exoplayer2.source;

public interface MediaSource {

    final class MediaPeriodId {
    }
}
