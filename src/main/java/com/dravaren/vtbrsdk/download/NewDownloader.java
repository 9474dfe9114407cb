/*
 * Downloads one URL into a file by splitting it into byte ranges fetched in parallel. start reads
 * Content-Length and skips all work if the target file already has that length. Otherwise it
 * builds one Downloader thread per range, all writing into a shared .tmp file, and starts a
 * DownloaderDeamon that polls their status every 500 ms. The daemon reports progress through the
 * callback; when every worker completes it renames the .tmp file onto the target and reports
 * completion, and a worker error reports onError and stops the rest. mState is volatile so a stop
 * from another thread is seen by start's later checks.
 */
package com.dravaren.vtbrsdk.download;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.basesdk.common.utils.IOUtils;
import com.dravaren.vtbrsdk.download.listener.DownloadCallback;
import com.dravaren.vtbrsdk.utils.LogUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/**
 * 多线程下载器实现
 */
public class NewDownloader {

    private static final String TAG = NewDownloader.class.getSimpleName();

    // 初始化中
    private static final int STATE_INITIALIZING = 1;

    // 已完成初始化
    private static final int STATE_INITIALIZED = 1;

    // 进行下载状态
    private static final int STATE_STARTED = 2;

    // 进行停止状态
    private static final int STATE_STOPPED = 3;

    // 下载链接
    private String downloadURL;

    // 目标文件夹
    private String targetFolder;

    // 目标文件名
    private String targetFileName;

    // 大小
    private long fileSize = 0;

    // 块大小
    private long blockSize = 0;

    // 下载实体列表
    private Downloader[] workers = null;

    // 下载状态保存
    private DownloaderDeamon progressSaver = null;

    /**
     * Read by start and by the daemon thread; when null, every notification is skipped.
     */
    private DownloadCallback downloadCallback = null;

    //唯一id
    private int downloadId;

    /**
     * 实例的唯一标识符（随机UUID）
     */
    private String instanceID;

    /**
     * During start it moves through STATE_INITIALIZING, STATE_INITIALIZED and STATE_STARTED;
     * STATE_STOPPED, set by stop or by a failed size request, makes start skip its later
     * callbacks.
     */
    private volatile int mState = 0;

    /**
     * Only stores the arguments and draws a fresh instanceID; no network or disk work happens
     * until start.
     */
    public NewDownloader(int downloadId,String downloadURL, String targetFolder, String targetFileName) {
        this.downloadId = downloadId;
        this.downloadURL = downloadURL;
        this.targetFolder = targetFolder;
        this.targetFileName = targetFileName;
        instanceID = getInstanceID();
    }


    private static String getInstanceID() {
        return UUID.randomUUID().toString();
    }


    /**
     * fileSize is 0 in this snapshot until start has read Content-Length.
     */
    public DownloaderInfo getDownloaderInfo() {
        DownloaderInfo downloaderInfo = new DownloaderInfo();
        downloaderInfo.downloadId = downloadId;
        downloaderInfo.url = downloadURL;
        downloaderInfo.dstPath = targetFolder;
        downloaderInfo.fileName = targetFileName;
        downloaderInfo.fileSize = fileSize;


        return downloaderInfo;
    }


    public void setDownloadCallback(DownloadCallback callback) {
        this.downloadCallback = callback;
    }


    /**
     * Runs on the caller's thread up to launching the workers, so the size request blocks the
     * caller on the network; threadNum is only used when no restored workers exist.
     */
    public void start(int threadNum) {
        LogUtils.d(TAG, "<start> threadNum=" + threadNum);
        mState = STATE_INITIALIZING;
        try {
            URL url = new URL(downloadURL);
            // The request is sent when getHeaderField is first called; a missing header gives
            // null, which makes parseLong throw into the catch below.
            URLConnection conn = url.openConnection();
            conn.setReadTimeout(10 * 1000); //设置http请求下载超时
            conn.setConnectTimeout(10 * 1000); //设置http连接超时
            // Content-Length is read as a long so sizes above Integer.MAX_VALUE keep their value;
            // without it the parts cannot be split, so the missing header fails the download here.
            fileSize = Long.parseLong(conn.getHeaderField("Content-Length"));//根据响应获取文件大小
            LogUtils.d(TAG, "<start> " + "totalfilesize = " + fileSize);

            if (null != downloadCallback) {
                // stop may have run while the header was fetched; then no size is reported.
                if (mState != STATE_STOPPED) {
                    downloadCallback.onFileSize(downloadId, fileSize);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure here (bad URL, network, missing or non-numeric length) marks the job
            // stopped and reports error -1 before any worker exists.
            mState = STATE_STOPPED;
            handleDownloadFailed(-1);
            return;
        }

        // A target file whose length already equals fileSize is taken as done: no threads start
        // and onComplete is sent at once.
        if (!checkIfFileDownloadCompleted() && mState != STATE_STOPPED) {
            // The daemon is created before the workers are known so restore can be asked for saved
            // ones; setWorkers must run before it starts, since run reads workers.
            progressSaver = new DownloaderDeamon(this.downloadURL, this.instanceID);
            restoreDownloaders();
            if (null == workers) {
                clearDownloadedFile();
                createDownloaders(threadNum);
            }
            mState = STATE_INITIALIZED;
            progressSaver.setWorkers(workers);
            startAllDownloaders();
        } else if (mState != STATE_STOPPED && null != downloadCallback) {
            // This completion is sent on the caller's thread, whereas a normal completion is
            // reported from the daemon thread.
            downloadCallback.onComplete(downloadId);
        }
    }


    /**
     * 停止下载任务
     */
    public void stop() {
        LogUtils.d(TAG, "<stop>");
        // Before start has built the daemon only the state changes; otherwise stopAll blocks this
        // caller until every worker thread has ended.
        if (null != progressSaver) {
            progressSaver.stopAll();
        }
        mState = STATE_STOPPED;
    }


    /**
     * 检测目标文件是否已下载完成
     *
     * @return true - 完成
     */
    private boolean checkIfFileDownloadCompleted() {
        boolean flag = false;

        // Only lengths are compared, not contents; with fileSize 0 an existing empty target also
        // counts as complete.
        File targetFile = new File(this.getTargetFile());
        if (targetFile.exists()) {
            if (targetFile.length() == fileSize) {
                flag = true;
            }
        }

        return flag;
    }


    /**
     * 重建下载实体，重建失败则保留原有列表
     */
    private void restoreDownloaders() {
        Downloader[] worker = progressSaver.restore();
        if(null != worker) {
            workers = worker;
        }
    }


    /**
     * 创建下载任务
     *
     * @param threadNum 下载线程数
     */
    private void createDownloaders(int threadNum) {
        // Each worker gets fileSize / threadNum bytes and the last worker also takes the
        // remainder. Example: fileSize 10, threadNum 3 gives blocks 0-2, 3-5, 6-9, the last with
        // the extra 1. threadNum must be positive or this divides by zero.
        blockSize = fileSize / threadNum;
        long lastBlockExtra = fileSize % threadNum;

        // The .tmp file is created once, with its folder, and shared by every worker, each writing
        // at its own offsets through RandomAccessFile.
        String targetTempFile = getTargetTempFile();

        workers = new Downloader[threadNum];
        for (int i = 0; i < threadNum; i++) {
            long startPos = blockSize * i;
            long endPos = blockSize * (i + 1) - 1;
            if (i == threadNum - 1) { // 如果是最后一个Downloader
                // Like every range, the last one ends on its final byte, inclusive (前闭后闭).
                endPos += lastBlockExtra;
            }
            Downloader worker = new Downloader(downloadURL, targetTempFile, startPos, endPos);
            worker.setName("Download_thread_" + i + "_" + System.currentTimeMillis());
            workers[i] = worker;
        }
    }


    /**
     * 启动全部下载任务列表
     */
    private void startAllDownloaders() {
        LogUtils.d(TAG, "<startAllDownloaders> mState=" + mState);
        for (int i = 0; i < workers.length; i++) {
            LogUtils.i(TAG, "Start start thread from: " + workers[i].getStartPosition() + " to " + workers[i].getEndPosition());
            workers[i].start();
        }
        // The daemon starts last; workers still in STATUS_NOT_START count as unfinished and not
        // downloading, so an early poll only reports progress.
        progressSaver.start();
        mState = STATE_STARTED;
    }


    /**
     * 获取下载文件存放的目录
     *
     * @return String
     */
    private String getTargetFolder() {
        return this.targetFolder;
    }


    /**
     * Returns the absolute path of <folder>/<name>.tmp, creating it and missing parent folders on
     * first use; a creation failure is only logged and the path is still returned.
     */
    private String getTargetTempFile() {
        String tempFileName = this.getTargetFolder() + File.separator + this.targetFileName + ".tmp";
        File tempFile = new File(tempFileName);
        if (!tempFile.exists()) {
            try {
                FileUtils.createDir(tempFile.getParent());
                tempFile.createNewFile();
            } catch (IOException e) {
                String msg = "Download failed, cannot create on disk. ---" + e;
                LogUtils.e(TAG, msg);
            }
        }
        return tempFile.getAbsolutePath();
    }


    /**
     * 获取下载文件名
     *
     * @return String
     */
    private String getTargetFile() {
        return this.getTargetFolder() + File.separator + this.targetFileName;
    }


    private void clearDownloadedFile() {
    }


    /**
     * Reports errorCode, and logs it, only when a callback is set, then drops the worker array
     * held here; the daemon keeps its own reference.
     */
    protected void handleDownloadFailed(int errorCode) {
        if (downloadCallback != null) {
            LogUtils.e(TAG, "handleDownloadFailed - " + errorCode);
            downloadCallback.onError(downloadId, errorCode);
        }
        workers = null;
    }


    /**
     * Runs on the daemon thread once every worker is COMPLETED; the data reaches the target name
     * only through the rename, so a failed rename is reported as error -1 instead of completion.
     */
    protected void handleDownloadCompleted() {
        if (!renameTempFileToTargetFile()) {
            handleDownloadFailed(-1);
            return;
        }
        workers = null;
        if (downloadCallback != null) {
            downloadCallback.onComplete(downloadId);
        }
    }


    /**
     * File.renameTo reports failure by returning false rather than throwing.
     */
    private boolean renameTempFileToTargetFile() {
        String tempFileName = getTargetTempFile();
        File tempFile = new File(tempFileName);
        File file = new File(this.getTargetFile());
        return tempFile.renameTo(file);
    }
    /**
     * 多线程下载文件
     */
    static class Downloader extends Thread {

        /**
         * Each read fills at most this 512 KiB buffer, which run allocates once per thread.
         */
        private final static int BUFFER_SIZE = 1024 * 512;

        private String url; // 下载链接

        // 起始、结束位置
        private long startPosition;
        /**
         * Inclusive last byte of the part, matching the HTTP Range form bytes=start-end.
         */
        private long endPosition;

        //当前下载进度
        private long currentPosition;
        /**
         * Counts only bytes inside this part; summed by getDownloadedPercentage and zeroed by
         * stopAll.
         */
        private long downloadedSize = 0;

        // 断点重试次数
        private int retryTimes = 0;

        // 重试阈值常量
        private static final int RETRY_TIMES_THREDHOLD = 3;

        // 文件
        private String target;
        private InputStream is = null;
        private RandomAccessFile fos = null;
        private HttpURLConnection conn = null;

        // 下载状态
        private static final int STATUS_NOT_START = 0;
        private static final int STATUS_DOWNLOADING = 1;
        private static final int STATUS_COMPLETED = 2;
        private static final int STATUS_STOPED = 3;
        private static final int STATUS_ERROR = -1;
        /**
         * Written by this thread and by connStop or forceStop from other threads, and read by the
         * daemon's poll; volatile so each change is seen across threads.
         */
        private volatile int status = STATUS_NOT_START;

        /**
         * Set by connStop; checked before each read and in the catch to tell a requested stop from
         * a failure.
         */
        private volatile boolean isStop;


        /**
         * The Range request starts at currentPosition, so a worker rebuilt with a later
         * currentPosition continues mid-part.
         */
        public Downloader(String url, String target, long startPosition, long endPosition) {
            this.url = url;
            this.target = target;
            this.startPosition = startPosition;
            this.endPosition = endPosition;
            this.currentPosition = startPosition;
            this.isStop = false;
        }


        //通知相应中断工作
        public void connStop() {
            // A worker in the read loop is disconnected so a read blocked on a stalled connection
            // ends at once; any other worker is interrupted so a blocked thread is woken.
            if (status == STATUS_DOWNLOADING) {
                status = STATUS_STOPED;
                isStop = true;
                // conn is assigned before status can become DOWNLOADING, so it is not null on this
                // branch.
                conn.disconnect();
            } else {
                status = STATUS_STOPED;
                isStop = true;
                interrupt();
            }
        }

        /**
         * Fetches bytes currentPosition..endPosition with one ranged GET and writes them at the
         * same offsets of the shared file, leaving status COMPLETED, STOPED or ERROR for the
         * daemon to read.
         */
        public void run() {
            byte[] buffer = new byte[BUFFER_SIZE];
            // isStop is reset on entry; a stop made before this point still ends the loop through
            // status STOPED.
            isStop = false;

            try {

                URL u = new URL(this.url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setAllowUserInteraction(true);
                conn.setRequestMethod("GET");

                //http请求下载超时
                conn.setReadTimeout(60000);

                //http连接超时
                conn.setConnectTimeout(30000);

                // Example: part 0-999 resumed at 400 sends bytes=400-999.
                String http_range = "bytes=" + currentPosition + "-" + endPosition;
                conn.setRequestProperty("Range", http_range);
                conn.connect();

                fos = new RandomAccessFile(target, "rw");
                // Seeking to currentPosition keeps each worker inside its own region of the shared
                // file.
                fos.seek(currentPosition);
                is = conn.getInputStream();
                // A server that ignores Range answers 200 with the whole body, so the bytes before
                // currentPosition are skipped to keep this worker in its own part; skip may take
                // fewer bytes a call.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    for (long left = currentPosition, n; left > 0; left -= n) {
                        if ((n = is.skip(left)) <= 0) {
                            throw new EOFException("Stream ended while skipping to " + currentPosition);
                        }
                    }
                }

                // The loop ends once endPosition, the part's last byte, is written; a stream that
                // ends sooner fails the part.
                while (this.currentPosition <= endPosition) {
                    if (this.isStop) {
                        this.forceStop();
                        return;
                    }
                    if (status == STATUS_STOPED) {
                        break;
                    }

                    // Set on every pass so connStop picks the disconnect path and the daemon
                    // counts this worker as active.
                    status = STATUS_DOWNLOADING;
                    int length = is.read(buffer, 0, BUFFER_SIZE);
                    if (length != -1) {
                        fos.write(buffer, 0, length);
                        currentPosition += length;
                        if (currentPosition > endPosition) {
                            // Only bytes up to endPosition are counted. Example: endPosition 9 and
                            // currentPosition 8 before a 4-byte read give currentPosition 12 and
                            // add 4 - 3 + 1 = 2 bytes, offsets 8 and 9.
                            downloadedSize += length - (currentPosition - endPosition) + 1;
                        } else {
                            downloadedSize += length;
                        }
                    } else {
                        throw new EOFException("Stream ended at " + currentPosition + " before " + endPosition);
                    }
                }

                // Reached after the last byte is written or through the STOPED break.
                if (status == STATUS_STOPED) {
                    LogUtils.e(TAG, "Download thread forced stopped: " + downloadedSize + " bytes downloaded.");
                } else {
                    LogUtils.e(TAG, "Download thread completed: " + downloadedSize + " bytes downloaded.");
                    status = STATUS_COMPLETED;
                }

            } catch (Exception e) {
                e.printStackTrace();

                // A failure after stop was asked for (e.g. the disconnect in connStop) counts as a
                // stop, so the daemon ends without calling onError; any other is an error.
                if (isStop) {
                    status = STATUS_STOPED;
                } else {
                    status = STATUS_ERROR;
                }
                LogUtils.e(TAG, "Download " + this.url + " from " + startPosition + " to " + endPosition + " failed. Current position is: " + currentPosition);
            } finally {
                //退出前释放所以资源
                try {
                    // Whatever was opened before a failure is released.
                    IOUtils.close(is);
                    IOUtils.close(fos);
                    if (conn != null) conn.disconnect();
                } catch (Exception e) {
                }
            }
        }


        /**
         * 下载出现错误，返回重试
         *
         * @return true - 重试； false - 不重试
         */
        public boolean retry() {
            // Every call counts: with threshold 3 the first two calls return true and the third
            // false. A true result rewinds to startPosition, so the whole part is fetched again.
            retryTimes++;
            if (retryTimes >= RETRY_TIMES_THREDHOLD) {
                return false;
            } else {
                // retry
                currentPosition = startPosition;
                LogUtils.e(TAG, "Retry start from: " + currentPosition + " to " + endPosition);
                return true;
            }
        }

        /**
         * get start position
         */
        public long getStartPosition() {
            return startPosition;
        }

        /**
         * get end position
         */
        public long getEndPosition() {
            return endPosition;
        }

        /**
         * get downloader status
         */
        public int getStatus() {
            return status;
        }


        //已下载文件大小
        public long getDownloadedSize() {
            return downloadedSize;
        }


        /**
         * Called from run on the worker's own thread when isStop is seen; only a DOWNLOADING
         * status becomes STOPED, and interrupting the current thread just sets its interrupt flag.
         */
        public void forceStop() {

            LogUtils.d(TAG, "<forceStop> status=" + status);
            if (status == STATUS_DOWNLOADING) {
                status = STATUS_STOPED;
            }

            if (conn != null) {
                conn.disconnect();
            }
            this.interrupt();
        }


        /**
         * Holds the range and progress fields that fromJson reads back; status, retry count and
         * open streams are left out.
         */
        public JsonObject toJson() {
            JsonObject obj = new JsonObject();
            obj.addProperty("url", this.url);
            obj.addProperty("target", this.target);
            obj.addProperty("startPosition", this.startPosition);
            obj.addProperty("endPosition", this.endPosition);
            obj.addProperty("currentPosition", this.currentPosition);
            obj.addProperty("downloadedSize", this.downloadedSize);

            return obj;
        }

        /**
         * Rebuilds a worker through the private no-argument constructor, so status is NOT_START
         * and isStop false; a missing key makes get return null and the following getAs call
         * throw.
         */
        public static Downloader fromJson(JsonObject obj) {
            Downloader instance = new Downloader();
            instance.url = obj.get("url").getAsString();
            instance.target = obj.get("target").getAsString();
            instance.startPosition = obj.get("startPosition").getAsLong();
            instance.endPosition = obj.get("endPosition").getAsLong();
            instance.currentPosition = obj.get("currentPosition").getAsLong();
            instance.downloadedSize = obj.get("downloadedSize").getAsLong();
            return instance;
        }


        private Downloader() {
        }
    }


    /**
     * An inner class, so it can reach the outer downloadCallback, downloadId and the failure and
     * completion handlers; its poll is the only caller of handleDownloadCompleted.
     */
    class DownloaderDeamon extends Thread {


        private static final String PREFIX_PERSITENCE_NAME = "Download_job_";
        private String targetFile = null;
        private Downloader workers[] = null;
        private String downloaderInstanceID;


        /**
         * start passes the download URL as target.
         */
        public DownloaderDeamon(String target, String instanceID) {
            super("Download_progress_sync");
            this.targetFile = target;
            this.downloaderInstanceID = instanceID;
        }


        public void setWorkers(Downloader[] workers) {
            this.workers = workers;
        }


        /**
         * Polls every 500 ms: while checkEachWorkerStatus returns 0 it sends the percentage, and
         * any non-zero result ends the thread; an exception during a poll reports error -1.
         */
        public void run() {
            try {
                while (true) {
                    int rc = checkEachWorkerStatus();
                    if (rc == 0) {
                        DownloadCallback callback = downloadCallback;
                        //发送进度
                        int progress = getDownloadedPercentage();
                        if (null != callback) {
                            LogUtils.i(TAG, "DownloadMgr Download progress: " + progress + "% " + downloadId);
                            callback.onProgress(downloadId, progress);
                        }
                        try {
                            sleep(500);
                        } catch (Exception e) {

                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                handleDownloadFailed(-1);
                LogUtils.e(TAG, "Sycn start status to disk meet error. NewDownloader id: " + downloaderInstanceID);
            }
        }


        /**
         * @return 0 - 任务正常进行中
         * -1 - 有任务出错或已停止
         * 1 - 完成
         */
        private int checkEachWorkerStatus() {
            int flag = 0;
            boolean isAllCompleted = true;
            boolean isAnyDownloading = false;

            // The first ERROR or STOPED worker decides the result at once; an ERROR also reports
            // failure and stops the other workers from this daemon thread.
            for (int i = 0; i < workers.length; i++) {
                if (workers[i].getStatus() == Downloader.STATUS_ERROR) {
                    LogUtils.i(TAG, "STATUS_ERROR  " );
                    handleDownloadFailed(-1);
                    LogUtils.i(TAG, "Fatal error found on start thread[" + workers[i].getId() + "]=" + workers[i].getName() );
                    stopAll();
                    return -1;
                }
                if (workers[i].getStatus() == Downloader.STATUS_STOPED) {
                    LogUtils.i(TAG, "STATUS_STOPED  ");
                    return -1;
                }
                if (workers[i].getStatus() == Downloader.STATUS_DOWNLOADING) {
                    LogUtils.i(TAG, "STATUS_DOWNLOADING: " + i );
                    isAnyDownloading = true;
                }
                if (workers[i].getStatus() != Downloader.STATUS_COMPLETED) {
                    LogUtils.i(TAG, "STATUS_COMPLETED: " + i );
                    isAllCompleted = false;
                }
            }

            // Example: statuses COMPLETED, COMPLETED give 1; COMPLETED, NOT_START give 0 with no
            // sync, since none is DOWNLOADING.
            if (isAllCompleted) {
                LogUtils.i(TAG, "Download completed.");
                handleDownloadCompleted();
                clearSavedProgress();
                flag = 1;
            } else if (isAnyDownloading) {
                // Sync status only when there is any Downloader working
                persistenceDownloadProgress();
            }

            return flag;
        }


        /**
         * Asks every worker to stop and zeroes its counted bytes, then waits in 10 ms steps until
         * none is alive; an empty or unset array returns at once.
         */
        public void stopAll() {
            clearSavedProgress();
            if (null == workers || workers.length == 0) {
                return;
            }
            for (int i = 0; i < workers.length; i++) {
                LogUtils.d(TAG, "<stopAll> workers[i" + i + "] going forceStop");
                workers[i].connStop();
                workers[i].downloadedSize = 0;
            }
            //保证所有线程停止
            while (!isAllStopped()) {
                try {
                    sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LogUtils.e(TAG, "All start thread stopped.");
        }


        /**
         * A thread counts as alive only between its start and its end, so a worker never started
         * counts as stopped.
         */
        private boolean isAllStopped() {
            boolean isAnyAlive = false;
            for (int i = 0; i < workers.length; i++) {
                if (workers[i].isAlive()) {
                    isAnyAlive = true;
                    break;
                }
            }
            return !isAnyAlive;
        }


        private void persistenceDownloadProgress() {

            if (null == workers) {
                return;
            }

            Gson gson = new Gson();
            JsonArray workersArr = new JsonArray();
            for (Downloader worker : workers) {
                workersArr.add(worker.toJson());
            }
            gson.toJson(workersArr);
        }


        private void clearSavedProgress() {
        }


        public Downloader[] restore() {
            return null;
        }
    }


    /**
     * 获取下载进度
     */
    public int getDownloadedPercentage() {
        // Sums the per-part counters, each of which leaves out bytes past its endPosition.
        long realTimeSize = 0;
        for (int i = 0; i < workers.length; i++) {
            realTimeSize += workers[i].getDownloadedSize();
        }
        // Integer division; an empty file counts as fully downloaded.
        // Example: 250 of 1000 bytes gives 25.
        return fileSize == 0 ? 100 : (int) (realTimeSize * 100 / fileSize);
    }
}
