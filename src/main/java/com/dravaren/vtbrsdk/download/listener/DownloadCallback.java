package com.dravaren.vtbrsdk.download.listener;

/**
 * Events of one {@link com.dravaren.vtbrsdk.download.NewDownloader}; index is its download id.
 */
public interface DownloadCallback {

    /**
     * @param percent 0-100
     */
    void onProgress(int index, int percent);

    void onComplete(int index);

    /**
     * @param type the error code
     */
    void onError(int index, int type);

    /**
     * @param size total bytes of the file
     */
    void onFileSize(int index, long size);
}
