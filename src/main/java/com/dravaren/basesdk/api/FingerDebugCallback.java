package com.dravaren.basesdk.api;

import com.dravaren.basesdk.recognize.alg.Point2f;

/**
 * Debug callback exposing raw camera data, finger detection results and recognition results for
 * inspection.
 */
public interface FingerDebugCallback {
    /**
     * Detect fingers failed
     * @param errCode finger state of the result (2: several fingers)
     */
    void onFingerFail(int errCode);

    /**
     * A finger upload was answered (also each OCR-only upload, with null points)
     * @param image uploaded JPEG
     * @param uploadType upload type: 1 OCR only, 2 finger only, 3 both
     * @param locationData location data of the page, null before any
     * @param detectPoints detected points in the uploaded image, or null
     * @param pagePoints the same points relative to the page, or null
     */
    void onFingerPoint(byte[] image, int uploadType, byte[] locationData, Point2f[] detectPoints,Point2f[] pagePoints);

    /**
     * Receives each uploaded image, a JPEG, on the camera thread.
     */
    void onImageData(byte[] data);

    /**
     * Recognition successful
     * @param bookId book id
     * @param pageId page id
     * @param imageId image id of the page
     */
    void onRecognize(int bookId,int pageId, String imageId);
    /**
     * Recognition failed
     * @param errCode errCode
     * @param image uploaded JPEG
     */
    void onRecognizeFail(int errCode, byte[] image);

}
