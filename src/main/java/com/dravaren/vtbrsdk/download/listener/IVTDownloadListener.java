package com.dravaren.vtbrsdk.download.listener;

import com.dravaren.vtbrsdk.download.DownloaderInfo;

/**
 * Events of {@link com.dravaren.vtbrsdk.download.DownloadMgr}, the same as
 * {@link com.dravaren.vtbrsdk.base.AbstractVTDownload.IVTDownloadCallback}.
 */
public interface IVTDownloadListener {

    void onStart(int taskId, int code);

    void onProgress(int taskId, int progress, int speed);

    void onComplete(int taskId, DownloaderInfo downloaderInfo, int code);

    void onError(int taskId, int code, DownloaderInfo downloaderInfo, int statusCode);

    void onFileSize(int taskId, long dwTotal, int code);

    void onUnzipStart(int taskId, DownloaderInfo downloaderInfo, int code);

    void onUnzipComplete(int taskId, DownloaderInfo downloaderInfo, int code);

    void onUnzipError(int taskId, String errorStr, DownloaderInfo downloaderInfo, int code);
}
