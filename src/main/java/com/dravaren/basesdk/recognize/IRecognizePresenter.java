/*
 * Defines the recognition presenter contract: setupParams configures it, recognizeFrame takes each
 * camera frame, and results come back through three registered callbacks. setupBookId,
 * setupManualBookId and reRecognize steer later uploads, while getBookInfo and
 * getAvailableFDFrameIndexes are separate lookups.
 */
package com.dravaren.basesdk.recognize;

import com.dravaren.basesdk.api.BookInfoCallback;
import com.dravaren.basesdk.api.FingerDebugCallback;
import com.dravaren.basesdk.api.FingerDetectCallback;
import com.dravaren.basesdk.api.RecognizeCallback;

public interface IRecognizePresenter {

    // 配置参数
    void setupParams();

    // 执行识别操作(每次摄像头回调的时候，执行识别操作)
    void recognizeFrame(byte[] frame);

    void getBookInfo(String bookId, BookInfoCallback callback);

    // ReOCR 识别
    void reRecognize();

    // 获取索引
    int[] getAvailableFDFrameIndexes(float[][] fsPoints, int[] frameIds, float scale, float scaleAvg);

    void init();

    void exit();

    void setupBookId(int bookId);

    void setupManualBookId(int manualBookId);

    boolean isSupportFinger();

    void setRecognizeCallback(RecognizeCallback callback);

    void setFingerDebugCb(FingerDebugCallback callback);

    void setFingerDetectCallback(FingerDetectCallback callback);
}
