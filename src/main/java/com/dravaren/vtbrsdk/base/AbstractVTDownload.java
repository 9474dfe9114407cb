package com.dravaren.vtbrsdk.base;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import com.dravaren.vtbrsdk.download.DownloaderInfo;

public abstract class AbstractVTDownload {

    /**
     * VT BR Download asynchronous callback
     */
    public interface IVTDownloadCallback {
        /**
         * 下载开始回调
         *
         * @param taskId 下载任务id，用来唯一标识一个下载任务
         * @param code   Network Code 网络状态码
         */
        void onStart(int taskId, int code);

        /**
         * 下载进行中
         *
         * @param taskId   下载任务id
         * @param progress 下载进度百分比
         * @param speed    下载速度
         */
        void onProgress(int taskId, int progress, int speed);

        /**
         * 文件总大小回调
         *
         * @param taskId  下载任务id
         * @param dwTotal 下载文件总字节数
         * @param code    网络状态码
         */
        void onFileSize(int taskId, long dwTotal, int code);

        /**
         * 下载完成(下载未解压)
         *
         * @param taskId         下载任务id
         * @param downloaderInfo 下载回调任务model
         * @param code           网络状态码
         */
        void onComplete(int taskId, DownloaderInfo downloaderInfo, int code);

        /**
         * 解压开始回调
         *
         * @param taskId         下载任务id
         * @param downloaderInfo 下载回调任务model
         * @param code           网络状态码
         */
        void onUnzipStart(int taskId, DownloaderInfo downloaderInfo, int code);

        /**
         * 解压完成回调
         *
         * @param taskId         下载任务id
         * @param downloaderInfo 下载回调任务model
         * @param code           网络状态码
         */
        void onUnzipComplete(int taskId, DownloaderInfo downloaderInfo, int code);

        /**
         * 解压失败回调
         *
         * @param taskId         下载任务id
         * @param errorStr       错误提示
         * @param downloaderInfo 下载回调任务model
         * @param code           网络状态码
         */
        void onUnzipError(int taskId, String errorStr, DownloaderInfo downloaderInfo, int code);

        /**
         * 下载失败回调
         *
         * @param taskId         下载任务id
         * @param code           网络状态码
         * @param downloaderInfo 下载回调任务model
         * @param statusCode     网络状态码
         */
        void onError(int taskId, int code, DownloaderInfo downloaderInfo, int statusCode);
    }

    /**
     * Public and mutable; onDetach() sets it to null, so every use must null-check it.
     */
    public IVTDownloadCallback mIVTDownloadCallback;

    public AbstractVTDownload(IVTDownloadCallback iVtDownloadCallback) {
        mIVTDownloadCallback = iVtDownloadCallback;
    }

    /**
     * 资源下载(注：资源下载如果是zip包,将进行自动解压)
     * If the current task is executing resource download or the current downloadUrl is empty,the task will be returned directly without executing the download
     * 1.如果当前正在执行该下载任务，或者需要下载的uri地址为空则不会执行下载
     *
     * @param uri      下载url地址
     * @param dwType   下载资源类型(类型大于零)
     * @param filePath 下载本地文件存储地址
     * @param taskId   下载任务taskId,为方便识别请传入正数
     */
    @SuppressLint("DefaultLocale")
    public abstract void startDownload(@NonNull final String uri, final int dwType, final String filePath, final int taskId);

    /**
     * @Description stopDownloadAll 停止下所有载任务
     */
    public abstract void stopDownloadAll(boolean bForce);

    /**
     * @Description stopDownloadTask 停止指定taskId下载任务
     * @Param taskId 下载任务taskId
     */
    public abstract void stopDownload(final int taskId);

    /**
     * 当前是否有正在执行的下载任务,用来判断是否需要调用停止下载
     *
     * @param taskId 下载任务taskId
     * @return if true 存在下载任务 else 则不存在下载任务
     */
    public abstract boolean hasCurrentTask(final int taskId);

    /**
     * After detaching, downloads keep running but no further callbacks reach the caller.
     */
    public void onDetach() {
        mIVTDownloadCallback = null;
    }
}
