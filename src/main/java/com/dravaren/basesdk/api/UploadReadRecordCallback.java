package com.dravaren.basesdk.api;

/**
 * Callback for uploading reading records; success carries no payload.
 */
public interface UploadReadRecordCallback {
    /**
     * Upload note reading records successfully
     */
    void onUploadReadRecordSuccess();
    /**
     * Upload note reading records failed
     * @param errorCode errorCode
     * @param describe description
     */
    void onUploadReadRecordFail(int errorCode, String describe);

}
