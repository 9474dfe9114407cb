/*
 * Holds the codes and messages given to recognition callbacks: finger-detection error and
 * multi-finger states, and BOOK_PREDICT, which onRecognizeFail uses to carry a predicted book
 * category.
 */
package com.dravaren.basesdk.recognize;

public class RecognizeCode {
    public static final int FINGER_DETECT_STATE_ERROR = -1;
    public static final int FINGER_DETECT_STATE_NORMAL = 1;
    public static final int FINGER_DETECT_STATE_MUTIL = 2;

    public static final String FINGER_DETECT_STATE_ERROR_MSG = "detect error";
    public static final String FINGER_DETECT_STATE_MUTIL_MSG = "multiple fingers";

    // 书籍预测
    public static final int BOOK_PREDICT = 1001;
}
