/*
 * Runs one download task at a time, keyed by an integer index, with a NewDownloader per url on a
 * new thread, and relays size, progress, completion and error callbacks to an IVTDownloadListener
 * along with the task tag. Starting a task stops and forgets every running one, deletes leftover
 * files, and empties the task's book folder. A repeated start of the same index counts as a retry
 * and uses one fewer download thread. Firmware-tagged tasks are unzipped into the app files
 * directory once complete. mDownloaderList holds each index's downloaders until completion, error,
 * unzip end or a stop-all removes them.
 */
package com.dravaren.vtbrsdk.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.vtbrsdk.download.listener.DownloadCallback;
import com.dravaren.vtbrsdk.download.listener.IVTDownloadListener;
import com.dravaren.vtbrsdk.utils.LogUtils;
import com.dravaren.vtbrsdk.utils.PathUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class DownloadMgr implements DownloadCallback {
    private static final String TAG = DownloadMgr.class.getSimpleName();

    public static final int DEFAULT_DOWNLOAD_THREAD_NUM = 5;
    public static final int TAG_APK = 0x01;
    public static final int TAG_FW = 0x02;
    public static final int TAG_STORY = 0x03;
    public static final int TAG_KNOWLEDGE = 0x04;
    private static final String TAG_FW_SUFFIX = ".zip";
    private static final String TAG_FW_TMP_SUFFIX = ".tmp";
    private static final String TAG_APK_SUFFIX = "update.apk";

    /**
     * Index of the last started task, compared only to tell a retry from a new task.
     */
    private int mPreviousTaskId;
    private int mCurrentDownloadTaskId;
    public Map<Integer, List<NewDownloader>> mDownloaderList;
    private CountDownLatch latch;
    private WeakReference<Context> mContext;
    private int mDownloadThreadNum;
    /**
     * Tag of the most recently started task; callbacks from any index are reported with it, and it
     * picks the file name and whether to unzip.
     */
    private int mTag;
    private IVTDownloadListener downloadListener;

    public DownloadMgr(Context context, IVTDownloadListener listener) {
        this.downloadListener = listener;
        this.mContext = new WeakReference<>(context);
        this.mTag = 0;
        this.mPreviousTaskId = 0;
        this.mCurrentDownloadTaskId = 0;
        this.mDownloadThreadNum = DEFAULT_DOWNLOAD_THREAD_NUM;
        this.mDownloaderList = new ConcurrentHashMap<>();
    }

    @SuppressLint("DefaultLocale")
    public synchronized void startDownload(@NonNull String url, int tag, String path, int index) {
        LogUtils.d(TAG, String.format("startDownload[url=%s, tag=%d, dstPath=%s, index=%d]", url, tag, path, index));
        startDownload(new String[]{url}, tag, path, index);
    }

    @SuppressLint("DefaultLocale")
    public void startDownload(@NonNull String[] urls, int tag, String path, int index) {
        synchronized (this) {
            LogUtils.d(TAG, String.format("startDownload[url=%s, tag=%d, dstPath=%s, index=%d]", Arrays.toString(urls), tag, path, index));
            if (urls.length == 0) {
                LogUtils.e(TAG, "<startDownload> urls is empty");
                return;
            }

            // if it's a retry task
            if (mPreviousTaskId == index) {
                // Trace: index 7 starts with 5 threads, then retries use 4, 3, 2, 1; the fifth
                // retry brings the count to 0 and is refused.
                mDownloadThreadNum--;
                LogUtils.w(TAG, "<startDownload> it's a retry task, mDownloadThreadNum=" + mDownloadThreadNum);
            } else {
                mPreviousTaskId = index;
                mDownloadThreadNum = DEFAULT_DOWNLOAD_THREAD_NUM;
                LogUtils.w(TAG, "<startDownload> it's a new task, mDownloadThreadNum=" + mDownloadThreadNum);
            }
            if (mDownloadThreadNum <= 0) {
                LogUtils.e(TAG, "<startDownload> task=" + index + "has retry max times");
                return;
            }

            // Only files directly in the directory are removed; subdirectories stay because
            // deleteFile handles regular files only.
            if (tag == TAG_APK) {
                clearDir(path);
            }
            deleteFile(new File(path, index + TAG_FW_SUFFIX));
            // Deletes the temp file of the previously started task; mCurrentDownloadTaskId is read
            // here before being overwritten below.
            deleteFile(new File(path, mCurrentDownloadTaskId + TAG_FW_SUFFIX + TAG_FW_TMP_SUFFIX));

            mCurrentDownloadTaskId = index;
            // mTag must be set before generateDownloader, which names the output file from it.
            mTag = tag;

            //delete unzip folder if has
            String dstDir = PathUtils.getBookFilesPath(mContext.get(), index);
            if (dstDir != null) {
                LogUtils.e(TAG, "<startDownload> deleteDir" + dstDir);
                FileUtils.deleteDir(new File(dstDir));
                //重新创建空文件夹
                FileUtils.createDir(dstDir);
            }

            if (downloadListener != null) {
                downloadListener.onStart(index, mTag);
            }
            // Stopping happens before the new list is added, so the new task's entry is not
            // stopped or cleared.
            stopDownloadAll();

            List<NewDownloader> downloaders = new CopyOnWriteArrayList<>();
            mDownloaderList.put(index, downloaders);
            for (String url : urls) {
                NewDownloader downloader = generateDownloader(index, url, path);
                // Every url's downloader is kept under the index, so all of them can be stopped.
                downloaders.add(downloader);
                // The lambda reads mDownloadThreadNum when the thread runs, not when it is
                // created.
                new Thread(()->downloader.start(mDownloadThreadNum)).start();
            }
        }
    }

    public boolean hasCurrentTask(int index) {
        LogUtils.d(TAG,"check="+ mDownloaderList.containsKey(index));
        return mDownloaderList.containsKey(index);
    }

    /**
     * Only signals the downloaders; the map entry stays until a callback or a stop-all removes it.
     */
    public void stopDownload(int index) {
        List<NewDownloader> downloaders = mDownloaderList.get(index);
        if (downloaders != null) {
            for (NewDownloader downloader : downloaders) {
                downloader.stop();
            }
        }
    }

    private void stopDownloadAll() {
        LogUtils.d(TAG, "<stopDownloadAll-start size="+ mDownloaderList.size()+", list="+mDownloaderList);
        // The map is concurrent, so callbacks may remove entries from other threads during this loop.
        for (Integer id : mDownloaderList.keySet()) {
            LogUtils.d(TAG, "<stopDownloadAll> id="+id+" going stop");
            stopDownload(id);
        }
        LogUtils.e(TAG,"stopDownloadAll");
        mDownloaderList.clear();
    }

    public void stopDownloadAll(boolean needReset) {
        if (needReset) {
            // After a reset, restarting the last index counts as a new task with the full thread
            // count.
            mDownloadThreadNum = DEFAULT_DOWNLOAD_THREAD_NUM;
            mPreviousTaskId = 0;
        }
        stopDownloadAll();
        LogUtils.d(TAG, "needReset=" + needReset+", mDownloadThreadNum="+mDownloadThreadNum);
    }

    public static void clearDir(String dir) {
        if (dir == null) {
            return;
        }
        File dirObj = new File(dir);
        if (dirObj.exists() && dirObj.isDirectory()) {
            File[] childFiles = dirObj.listFiles();
            for (int i = 0; i < childFiles.length; i++) {
                deleteFile(childFiles[i]);
            }
        }
    }

    public static void deleteFile(File file) {
        if (file != null
                && file.exists()
                && file.isFile()) {
            // Renames the file to its path with the current milliseconds appended, then deletes
            // that renamed path; directories and missing files are ignored.
            File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
            file.renameTo(to);
            to.delete();
        }
    }

    @Override
    public void onProgress(int index, int percent) {
        LogUtils.d(TAG, "<onProgress> [downloadId=" + index + " progress=" + percent + "]");
        if (downloadListener != null) {
            downloadListener.onProgress(index, percent, mTag);
        }
    }

    @Override
    public void onComplete(int index) {
        LogUtils.d(TAG, "<onComplete> [downloadId=" + index + "]");
        // The entry may already be gone, removed by stopDownloadAll or by a sibling downloader of the
        // index; the listener is then told without info and nothing is unzipped.
        List<NewDownloader> downloaders = mDownloaderList.get(index);
        DownloaderInfo info = downloaders == null ? null : downloaders.get(0).getDownloaderInfo();
        if (downloadListener != null) {
            downloadListener.onComplete(index, info, mTag);
        }
        // A later start of this same index is still a retry, but it starts again from 4 threads
        // instead of a lower count.
        mDownloadThreadNum = DEFAULT_DOWNLOAD_THREAD_NUM;
        // Firmware tasks are unzipped synchronously on the thread that delivered onComplete, and
        // unzipFW removes the entry; otherwise the entry goes at once.
        if (mTag == TAG_FW && info != null) {
            unzipFW(info, index);
        } else {
            mDownloaderList.remove(index);
        }

    }

    @Override
    public void onError(int index, int type) {
        DownloaderInfo info = null;
        List<NewDownloader> downloaders = mDownloaderList.get(index);
        if(downloaders!=null){
            info = downloaders.get(0).getDownloaderInfo();
        }
        LogUtils.e(TAG, "<onError> [index=" + index + "]");
        if (downloadListener != null) {
            downloadListener.onError(index, type, info, mTag);
        }
        // The entry is removed only after the listener returns, so hasCurrentTask(index) is still
        // true inside its onError.
        mDownloaderList.remove(index);
    }

    @Override
    public void onFileSize(int index, long size) {
        if (downloadListener != null) {
            downloadListener.onFileSize(index, size, mTag);
        }
    }

    private NewDownloader generateDownloader(int id, String url, String dst) {
        // Name by tag: TAG_FW with index 3 gives "3.zip", TAG_APK gives "update.apk", and any
        // other tag keeps the empty name.
        String downloadFileName = "";
        if (mTag == TAG_FW) {
            downloadFileName = id + TAG_FW_SUFFIX;
        } else if (mTag == TAG_APK) {
            downloadFileName = TAG_APK_SUFFIX;
            LogUtils.e(TAG, "");
        }

        NewDownloader downloader = new NewDownloader(id, url, dst, downloadFileName);
        downloader.setDownloadCallback(this);
        return downloader;
    }

    private void unzipFW(DownloaderInfo downloaderInfo, int index) {
        if (downloadListener != null) {
            downloadListener.onUnzipStart(index, downloaderInfo, mTag);
        }
        String path = downloaderInfo.dstPath + File.separator + downloaderInfo.fileName;
        LogUtils.d(TAG, "<unzipFW> start unzipMultiThread: " + path);
        try {
            new ZipUtils().unzipMultiThread(path,
                    PathUtils.getAppFilesDirPath(mContext.get()),
                    progress ->{
                        LogUtils.e(TAG,"<unzipMultiThread> 解压进度 = "+progress);
                    });
            LogUtils.d(TAG, "<unzipFW> unzipMultiThread complete: " + path);
            // The zip is deleted on success and again in the catch, so it never remains after an
            // unzip attempt.
            deleteFile(new File(path));

            //unzipMultiThread complete for book, touch a empty file
            String dstDir = PathUtils.getBookFilesPath(mContext.get(), index);
            if (dstDir != null) {
                File unzipFlagTxt = new File(dstDir, "unzip.txt");
                unzipFlagTxt.createNewFile();
            }
            if (downloadListener != null) {
                downloadListener.onUnzipComplete(index, downloaderInfo, mTag);
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "<unzipFW> unzipMultiThread error: " + path);
            LogUtils.e(TAG, "<unzipFW> exception: " + e.getMessage());
            deleteFile(new File(path));
            String error = "[" + path + "] unzipMultiThread exception: " + e.getMessage();
            if (downloadListener != null) {
                downloadListener.onUnzipError(index, error, downloaderInfo, mTag);
            }
        }
        // Runs after both success and failure, so hasCurrentTask turns false for the index either
        // way.
        mDownloaderList.remove(index);
    }
}
