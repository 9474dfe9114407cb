package com.dravaren.vtbrsdk.listener;

/**
 * @Description IInitializeListener SDK授权初始化回调接口
 */
public interface IInitializeListener {

    /**
     * 初始化失败
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    void onInitFail(int code, String msg);

    /**
     * 初始化成功
     */
    void onInitSuccess();
}
