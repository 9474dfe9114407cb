package com.dravaren.vtbrsdk.utils;

import com.dravaren.vtbrsdk.model.audio.FingerAudioBean;

/**
 * Helpers for the frame outlines of the finger-audio config.
 */
public class ShapeUtils {

    /**
     * @return true if the two points are the top-left and bottom-right corners of a rectangle
     * with a non-zero area
     */
    public static boolean isRect(FingerAudioBean.Shape leftTop, FingerAudioBean.Shape rightBottom) {
        if (leftTop == null || rightBottom == null) {
            return false;
        }
        return leftTop.getX() < rightBottom.getX() && leftTop.getY() < rightBottom.getY();
    }
}
