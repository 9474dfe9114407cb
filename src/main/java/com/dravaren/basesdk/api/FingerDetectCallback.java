package com.dravaren.basesdk.api;

import com.dravaren.basesdk.recognize.alg.Point2f;

/**
 * Finger detection Callback
 */
public interface FingerDetectCallback {
    /**
     * Composite finger recognition successful callback
     * @param edgePoints fingertip point coordinate
     */
    void onFingerDetectSuccess(Point2f[]edgePoints, Point2f[] pathPoints);

    /**
     * Compound finger recognition failed callback
     * @param errorCode errorCode
     * @param desc error description
     */
    void onFingerDetectFail(int errorCode,String desc);
}
