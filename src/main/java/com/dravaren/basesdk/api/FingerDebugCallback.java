package com.dravaren.basesdk.api;

import com.dravaren.basesdk.recognize.alg.Point2f;

/**
 * Debug callback exposing raw camera data, finger detection results and recognition results for
 * inspection.
 */
public interface FingerDebugCallback {
    /**
     * Detect fingers failed
     * @param errCode error code
     */
    void onFingerFail(int errCode);

    /**
     * Detect fingers succeed
     * @param data camera data
     * @param width  original picture width
     * @param jpgBuffer original picture byte[]
     * @param detectPoints detected points
     * @param detectRect detected rectangle points
     */
    void onFingerPoint(byte[] data, int width, byte[] jpgBuffer, Point2f[] detectPoints,Point2f[] detectRect);

    /**
     * Receives raw image bytes; no format is fixed by this interface.
     */
    void onImageData(byte[] data);

    /**
     * Recognition successful
     * @param resultCode Parsed result code
     * @param brsBean result data
     */
    void onRecognize(int resultCode,int source, String brsBean);
    /**
     * Recognition failed
     * @param errCode errCode
     * @param reason description
     */
    void onRecognizeFail(int errCode, byte[] reason);

}
