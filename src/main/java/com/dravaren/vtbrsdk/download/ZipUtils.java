/*
 * Extracts zip archives into a folder and reports percentage progress. unzipSingleThread streams
 * entries in order through ZipInputStream and measures progress against the uncompressed total
 * from getZipTrueSize. unzipMultiThread first checks every entry name with getEntryFile, creates
 * folders and collects the entries, then hands each to a two-thread pool and waits on a
 * CountDownLatch sized to the entry count. In that path the instance fields entries, totalsize,
 * sumsize and latch hold the state of one call and are reset at its start. getEntryFile rejects
 * any name that resolves outside the destination folder.
 */
package com.dravaren.vtbrsdk.download;

import com.dravaren.vtbrsdk.download.listener.ZipProgressCallback;
import com.dravaren.vtbrsdk.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * the utils of unzip
 */
public class ZipUtils {

    private static final String TAG = ZipUtils.class.getSimpleName();
    public static int threadCount;
    /**
     * Static, so progress updates from every instance serialize on one lock.
     */
    static Lock lock = new ReentrantLock();

    /**
     * Receives byte counts from the entry tasks; the anonymous implementation below adds them to
     * sumsize.
     */
    public interface UnzipCallBack{
        void getUnzipSize(long unzipSize);
    }

    /**
     * Created per call with one count per entry; the private unzipMultiThread blocks until it
     * reaches zero.
     */
    private CountDownLatch latch;

    /**
     * Filled by the public unzipMultiThread and read by the private overload; cleared at each
     * start.
     */
    private List<ZipEntry> entries = new ArrayList<ZipEntry>();

    /**
     * Sum of uncompressed entry sizes, the denominator of the multi-thread percentage; sumsize is
     * the numerator.
     */
    private long totalsize = 0;
    private long sumsize = 0;
    private boolean listen = true;
    private int num = 0;
    public int fileCounts = 0;

    /**
     * unzip the .zip file
     * @param zipFilePath zip file path
     * @param destDirPath unzip file path
     * @param callback progress callback
     * @throws IOException unzip error
     */
    public static void unzipSingleThread(String zipFilePath, String destDirPath, ZipProgressCallback callback) throws IOException {
        // Progress is bytes written so far over trueSize, sent after every buffer read. Example:
        // 512 of 2048 bytes gives 25.
        long progress = 0;
        // 计算解压后的总大小
        long trueSize = getZipTrueSize(zipFilePath);

        ZipInputStream in = null;
        FileInputStream fis = null;
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        FileOutputStream fos = null;
        int len;
        try {
            fis = new FileInputStream(zipFilePath);
            in = new ZipInputStream(fis);
            ZipEntry entry = null;
            String entryDir = null;
            // 读取每个ZipEntry
            while ((entry = in.getNextEntry()) != null) {
                // 首先得到名称
                entryDir = entry.getName();
                if (entry.isDirectory()) {
                    // 生成相应的目录
                    entryDir = entryDir.substring(0, entryDir.length() - 1);
                    // getEntryFile throws ZipException for a name that resolves outside
                    // destDirPath, which ends the extraction.
                    File dir = getEntryFile(destDirPath, entryDir);
                    dir.mkdirs();
                } else {
                    // 生成文件
                    File file = getEntryFile(destDirPath, entryDir);
                    // Entries may sit in folders that have no entry of their own.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    // 取得一个输出流
                    fos = new FileOutputStream(file);
                    // 读入并写入文件
                    while ((len = in.read(buffer)) != -1) {
                        progress += len;
                        // trueSize is the sum of uncompressed entry sizes; an unreadable zip throws
                        // before this, and bytes read here make it above 0.
                        int p = (int) (progress * 100 / trueSize);
                        if (null != callback) {
                            callback.progressUpdate(p);
                        }
                        fos.write(buffer, 0, len);
                        fos.flush();
                    }
                    // 关闭输出流，以写入下一个文件
                    fos.close();
                }
            }
        } catch (ZipException e) {
            // ZipException is an IOException; both are rethrown unchanged after the streams are
            // closed in finally.
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            // Any exception while closing is dropped, leaving the original exception or result.
            try {
                fis.close();
                in.close();
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * resolve a zip entry name against the destination directory
     * @param destDirPath unzip file path
     * @param entryName name of the zip entry
     * @return file of the entry inside the destination directory
     * @throws IOException entry resolves outside the destination directory
     */
    private static File getEntryFile(String destDirPath, String entryName) throws IOException {
        File file = new File(destDirPath + File.separator + entryName);
        // Canonical paths resolve '..' and symbolic links, so the check sees where the entry
        // really lands. Example: destination /out and entry '../x' give /x, which neither equals
        // /out nor starts with /out/, so it throws.
        String basePath = new File(destDirPath + File.separator).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Adding the separator stops a sibling such as /out2 from passing a prefix test against
        // /out.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
            throw new ZipException("Zip entry is outside of the target directory: " + entryName);
        }
        return file;
    }


    /**
     * get true size of zip file
     * @param filePath zip file path
     * @return true size
     * @throws IOException the zip cannot be read
     */
    public static long getZipTrueSize(String filePath) throws IOException {
        // Reads only the archive's entry listing; ZipEntry.getSize returns -1 when a size is
        // unknown, which lowers the sum.
        ZipFile f = null;
        long size = 0;
        try {
            f = new ZipFile(filePath);
            Enumeration<?> en = f.entries();
            while (en.hasMoreElements()) {
                ZipEntry zipEnt = (ZipEntry) en.nextElement();
                size += zipEnt.getSize();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (f != null) {
                f.close();
            }
        }
        return size;
    }

    /**
     * Checks and prepares every entry before any file data is written, so a single bad name aborts
     * the call before extraction starts.
     */
    public void unzipMultiThread(final String zippath, String targetDir, ZipProgressCallback zipProgressCallback) throws IOException{
        entries.clear();
        num = 0;
        totalsize = 0;
        sumsize = 0;
        File file = new File(targetDir);
        if (!file.exists()){
            file.mkdirs();
        }
        ZipFile zipFile  = new ZipFile(zippath);
        for (Enumeration<?> e = zipFile.entries(); e.hasMoreElements(); ) {
            ZipEntry zipEnt = (ZipEntry) e.nextElement();
            try {
                getEntryFile(targetDir, zipEnt.getName());
            } catch (IOException ex) {
                // The archive is closed here because on success it stays open until the private
                // overload has waited for all tasks.
                zipFile.close();
                throw ex;
            }
            // totalsize and sumsize are reset at the start of each call.
            totalsize +=zipEnt.getSize();

            if (zipEnt.isDirectory()){
                String cpath = zipEnt.getName().substring(0,zipEnt.getName().length()-1);
                cpath = targetDir+File.separator+cpath;
                new File(cpath).mkdir();
            }

            // Creates each parent folder level in turn, since an entry may come before or without
            // entries for its folders. Example: 'a/b/c.txt' creates a/ and then a/b/.
            if (zipEnt.getName().length() > 0){
                String[] x = zipEnt.getName().split("/");
                String nname = "";
                for (int i =0;i<x.length;i++){
                    if (i !=(x.length-1)){
                        nname = nname+x[i]+"/";
                        File nfile = new File(targetDir+File.separator+nname);
                        if (!nfile.exists()){
                            nfile.mkdir();
                        }
                    }
                }
            }

            entries.add(zipEnt);
        }
        // One count per entry, directory entries included.
        latch = new CountDownLatch(entries.size());
        unzipMultiThread(zipFile,targetDir,zipProgressCallback);
    }

    private void unzipMultiThread(ZipFile zipFile,String targetDir,ZipProgressCallback zipProgressCallback){
        // With 2 threads and a queue of 3, a sixth pending entry makes CallerRunsPolicy run that
        // task on the calling thread, which slows submission instead of rejecting it.
        final ArrayBlockingQueue arrayBlockingQueue = new ArrayBlockingQueue(3);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(2,2,1, TimeUnit.HOURS,arrayBlockingQueue,new ThreadPoolExecutor.CallerRunsPolicy());
        for (int i=0;i<entries.size();i++){
            ZipEntry zipEnt = entries.get(i);
            try{
                executor.execute(new MultiThreadEntry(latch, zipFile, zipEnt, targetDir, new UnzipCallBack() {
                    @Override
                    public void getUnzipSize(long unzipSize) {
                        // Callbacks come from several threads; the lock keeps sumsize updates and
                        // progress reports in order.
                        lock.lock();
                        sumsize += unzipSize;
                        if (zipProgressCallback != null){
                            // Example: totalsize 4000 and sumsize 1000 give 25.
                            int p = (int) (sumsize * 100 / totalsize);
                            zipProgressCallback.progressUpdate(p);
                        }
                        lock.unlock();
                    }
                }));
            }catch(Exception e){
                e.printStackTrace();
                listen = false;
            }
        }
        // shutdown lets queued tasks finish but accepts no new ones; the latch, not the executor,
        // marks the end of extraction.
        executor.shutdown();
        try {
            latch.await();
            LogUtils.e(TAG, "解压完成");
            Thread.sleep(200);
            // The ZipFile is closed only after the latch is released, since each task was handed
            // it.
            zipFile.close();
        }catch (Exception e){
            e.printStackTrace();
        }

    }


}
