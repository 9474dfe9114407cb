package com.dravaren.vtbrsdk.download.listener;

/**
 * Progress of an unzip.
 */
public interface ZipProgressCallback {

    /**
     * @param percent 0-100
     */
    void progressUpdate(int percent);
}
