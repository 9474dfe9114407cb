package com.dravaren.vtbrsdk.listener;

/**
 * @Description IDownloadListener 书籍资源下载回调接口, called on the download threads
 * <p>
 * id is the book id; isForeground is true when the book is the one being read.
 */
public interface IDownloadListener {

    /**
     * 下载准备
     */
    void onDownloadPrepare(int id, boolean isForeground);

    /**
     * 下载开始 (the file size is known)
     */
    void onDownloadStart(int id, boolean isForeground);

    /**
     * 下载中
     *
     * @param progress 下载进度百分比 (note: before the id)
     */
    void onDownloading(int progress, int id, boolean isForeground);

    /**
     * 下载完成 (not yet unzipped)
     */
    void onDownloadEnd(int id, boolean isForeground);

    /**
     * 下载失败
     */
    void onDownloadFail(int id, boolean isForeground);

    /**
     * 解压开始
     */
    void onUnzipStart(int id, boolean isForeground);

    /**
     * 解压完成
     */
    void onUnzipComplete(int id, boolean isForeground);

    /**
     * 解压失败
     *
     * @param err 错误信息
     */
    void onUnzipError(int id, String err, boolean isForeground);
}
