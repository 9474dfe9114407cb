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
     * @param data uploaded JPEG
     * @param width upload type: 1 OCR only, 2 finger only, 3 both
     * @param jpgBuffer location data of the page, null before any
     * @param detectPoints detected points in the uploaded image, or null
     * @param detectRect the same points relative to the page, or null
     */
    void onFingerPoint(byte[] data, int width, byte[] jpgBuffer, Point2f[] detectPoints,Point2f[] detectRect);

    /**
     * Receives each uploaded image, a JPEG, on the camera thread.
     */
    void onImageData(byte[] data);

    /**
     * Recognition successful
     * @param resultCode book id
     * @param source page id
     * @param brsBean image id of the page
     */
    void onRecognize(int resultCode,int source, String brsBean);
    /**
     * Recognition failed
     * @param errCode errCode
     * @param reason uploaded JPEG
     */
    void onRecognizeFail(int errCode, byte[] reason);

}
