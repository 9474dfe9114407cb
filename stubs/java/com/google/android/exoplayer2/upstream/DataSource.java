/*
 * Stand-in for ExoPlayer 2's DataSource (not served here): opens a Uri as a stream; its Factory is
 * what ProgressiveMediaSource.Factory takes.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    InputStream open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
