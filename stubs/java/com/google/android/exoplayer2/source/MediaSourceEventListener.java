/*
 * Stand-in for ExoPlayer 2's MediaSourceEventListener (not served here): only the nested types
 * named by DefaultMediaSourceEventListener's methods. The stand-in player never calls it.
 */
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {

    final class LoadEventInfo {
    }

    final class MediaLoadData {
    }
}
