package com.dravaren.vtbrsdk.download;

/**
 * What one download task fetches and where it saves it.
 */
public class DownloaderInfo {
    public int downloadId;
    public String url;
    public String dstPath;
    public String fileName;
    public long fileSize;
}
