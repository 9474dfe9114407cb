package com.dravaren.basesdk.network.entity;

/**
 * Book meta information (book/query/{id}): the audio pack's URL and its timestamp, which decides
 * whether a downloaded pack is out of date.
 */
public class BookInfoEntity {
    private int bookId;
    private String name;
    private long timestamp;
    private String resourceDownloadURL;

    public int getBookId() {
        return bookId;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getResourceDownloadURL() {
        return resourceDownloadURL;
    }
}
