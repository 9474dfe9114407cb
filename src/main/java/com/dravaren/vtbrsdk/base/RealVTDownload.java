/*
 * Connects the public download API to DownloadMgr. Download commands pass straight through to the
 * manager, and the manager's start, progress, size, completion, unzip and error events come back
 * through the IVTDownloadListener methods. Those events are then forwarded to the callback held by
 * AbstractVTDownload. Once onDetach has cleared that callback, events are dropped while the
 * downloads themselves carry on.
 */
package com.dravaren.vtbrsdk.base;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dravaren.vtbrsdk.download.DownloadMgr;
import com.dravaren.vtbrsdk.download.DownloaderInfo;
import com.dravaren.vtbrsdk.download.listener.IVTDownloadListener;

/**
 * 初始化类(继承自AbstractVTDownload)
 */
public class RealVTDownload extends AbstractVTDownload implements IVTDownloadListener {

    /**
     * Set by the public constructor; the null checks below make every command a no-op, and
     * hasCurrentTask return false, when it is absent.
     */
    private DownloadMgr downloadMgr;

    /**
     * Stores the callback only; the public constructor calls it first, so the callback is in place
     * before DownloadMgr is given this object as its listener.
     */
    private RealVTDownload(IVTDownloadCallback iVtDownloadCallback) {
        super(iVtDownloadCallback);
    }

    public RealVTDownload(Context context, IVTDownloadCallback iVtDownloadCallback) {
        this(iVtDownloadCallback);
        downloadMgr = new DownloadMgr(context, this);
    }

    @Override
    public void startDownload(@NonNull String uri, int dwType, String filePath, int taskId) {
        if (downloadMgr != null) {
            downloadMgr.startDownload(uri, dwType, filePath, taskId);
        }
    }

    @Override
    public void stopDownloadAll(boolean bForce) {
        if (downloadMgr != null) {
            downloadMgr.stopDownloadAll(bForce);
        }
    }

    @Override
    public void stopDownload(int taskId) {
        if (downloadMgr != null) {
            downloadMgr.stopDownload(taskId);
        }
    }

    @Override
    public boolean hasCurrentTask(int taskId) {
        if (downloadMgr != null) {
            return downloadMgr.hasCurrentTask(taskId);
        }
        return false;
    }

    /**
     * Each forwarding method checks the callback on every event, so a detach between two events
     * only drops the later ones.
     */
    @Override
    public void onStart(int taskId, int code) {
        if (mIVTDownloadCallback != null) {
            mIVTDownloadCallback.onStart(taskId, code);
        }
    }

    @Override
    public void onProgress(int taskId, int progress, int speed) {
        if (mIVTDownloadCallback != null) {
            mIVTDownloadCallback.onProgress(taskId, progress, speed);
        }
    }

    @Override
    public void onComplete(int taskId, DownloaderInfo downloaderInfo, int code) {
        if (mIVTDownloadCallback != null) {
            mIVTDownloadCallback.onComplete(taskId, downloaderInfo, code);
        }
    }

    @Override
    public void onError(int taskId, int code, DownloaderInfo downloaderInfo, int statusCode) {
        if (mIVTDownloadCallback != null) {
            mIVTDownloadCallback.onError(taskId, code, downloaderInfo, statusCode);
        }
    }

    @Override
    public void onFileSize(int taskId, long dwTotal, int code) {
        if (mIVTDownloadCallback != null) {
            mIVTDownloadCallback.onFileSize(taskId, dwTotal, code);
        }
    }

    @Override
    public void onUnzipStart(int taskId, DownloaderInfo downloaderInfo, int code) {
        if (mIVTDownloadCallback != null) {
            mIVTDownloadCallback.onUnzipStart(taskId, downloaderInfo, code);
        }
    }

    @Override
    public void onUnzipComplete(int taskId, DownloaderInfo downloaderInfo, int code) {
        if (mIVTDownloadCallback != null) {
            mIVTDownloadCallback.onUnzipComplete(taskId, downloaderInfo, code);
        }
    }

    /**
     * The manager's error text is forwarded unchanged along with the task's DownloaderInfo.
     */
    @Override
    public void onUnzipError(int taskId, String errorStr, DownloaderInfo downloaderInfo, int code) {
        if (mIVTDownloadCallback != null) {
            mIVTDownloadCallback.onUnzipError(taskId, errorStr, downloaderInfo, code);
        }
    }
}
