/*
 * Facade the app calls to run downloads. Each method forwards to the AbstractVTDownload given at
 * construction, such as a RealVTDownload, and does nothing, or returns false, when none was given.
 */
package com.dravaren.vtbrsdk.base;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

/**
 * 管理类(初始化并封装接口)
 */
public class VTDownloadMgr {

    private static final String TAG = VTDownloadMgr.class.getSimpleName();

    private AbstractVTDownload mAbstractVTDownload;

    /**
     * A null argument is accepted; every call then becomes a no-op.
     */
    public VTDownloadMgr(AbstractVTDownload abstractVTDownload) {
        mAbstractVTDownload = abstractVTDownload;
    }

    /**
     * 资源下载
     *
     * @param uri 文件uri地址
     * @param dwType 下载资源类型（类型大于零）
     */
    @SuppressLint("DefaultLocale")
    public void startDownload(@NonNull final String uri, final int dwType, final String filePath, final int taskId) {
        if (mAbstractVTDownload != null) {
            mAbstractVTDownload.startDownload(uri, dwType, filePath, taskId);
        }
    }

    /**
     * 停止全部下载任务
     */
    public void stopDownloadAll(boolean bForce) {
        if (mAbstractVTDownload != null) {
            mAbstractVTDownload.stopDownloadAll(bForce);
        }
    }

    /**
     * 停止指定taskId下载任务
     */
    public void stopDownload(final int taskId) {
        if (mAbstractVTDownload != null) {
            mAbstractVTDownload.stopDownload(taskId);
        }
    }

    /**
     * 当前是否正在下载--任务是否存在
     *
     * @return true 任务存在
     */
    public boolean hasCurrentTask(final int taskId) {
        if (mAbstractVTDownload != null) {
            return mAbstractVTDownload.hasCurrentTask(taskId);
        }
        return false;
    }

    /**
     * @Description onDetach 释放下载回调
     */
    public void onDetach() {
        if (mAbstractVTDownload != null) {
            mAbstractVTDownload.onDetach();
        }
    }
}
