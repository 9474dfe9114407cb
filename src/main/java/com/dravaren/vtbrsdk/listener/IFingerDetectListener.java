package com.dravaren.vtbrsdk.listener;

import android.support.annotation.Nullable;

import com.dravaren.basesdk.recognize.alg.Point2f;

/**
 * @Description IFingerDetectListener 指尖检测回调接口
 */

public interface IFingerDetectListener {

    /**
     * 指尖检测成功
     *
     * @param fingerCns 相对于frame而言的指尖点坐标
     * @param pageCoord 相对于页面而言的指尖坐标
     * @param ids       指尖ID
     * @param labels    指尖类型
     * @return 是否复写发音逻辑(true执行复写,用户可以接管发音功能)
     */
    boolean onFingerDetectSuccess(Point2f[] fingerCns, Point2f[] pageCoord, @Nullable int[] ids, @Nullable String[] labels);

    /**
     * 指尖检测失败
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    void onFingerDetectFail(int code, String msg);

}
