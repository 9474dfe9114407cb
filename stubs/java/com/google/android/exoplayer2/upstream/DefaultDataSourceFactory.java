/*
 * Stand-in for ExoPlayer 2's DefaultDataSourceFactory (not served here). Its sources open
 * "file:///android_asset/..." through the context's assets, other file Uris from disk, and
 * http(s) Uris with HttpURLConnection (sending the user agent).
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultDataSourceFactory implements DataSource.Factory {
    private static final String ASSET_PREFIX = "/android_asset/";
    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return this::open;
    }

    private InputStream open(Uri uri) throws IOException {
        if (uri == null) {
            throw new FileNotFoundException("no uri");
        }
        String scheme = uri.getScheme();
        String path = uri.getPath();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                conn.disconnect();
                throw new IOException("HTTP " + code + " for " + uri);
            }
            return conn.getInputStream();
        }
        if (path != null && (scheme == null || "file".equals(scheme)) && path.startsWith(ASSET_PREFIX)) {
            return context.getAssets().open(path.substring(ASSET_PREFIX.length()));
        }
        if (path != null && (scheme == null || "file".equals(scheme))) {
            return new FileInputStream(path);
        }
        // Content, asset:, data and raw-resource Uris reach this line and fail in this stub,
        // whereas ExoPlayer's DefaultDataSource opens each of them through its own content, asset,
        // data-scheme or raw-resource source.
        throw new IOException("unsupported uri " + uri);
    }
}
