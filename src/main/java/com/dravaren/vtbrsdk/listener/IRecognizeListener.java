package com.dravaren.vtbrsdk.listener;

import com.dravaren.vtbrsdk.model.VTBRBookDataModel;

/**
 * @Description IRecognizeListener 识别回调接口
 */

public interface IRecognizeListener {

    /**
     * 识别成功
     *
     * @param vtbrBookData 书籍扩展信息
     * @return 是否复写发音逻辑(true执行复写,用户可以接管发音功能)
     */
    boolean onRecognizeSuccess(VTBRBookDataModel vtbrBookData);

    /**
     * 识别失败
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    void onRecognizeFail(int code, String msg);

    /**
     * 获取书籍信息成功
     *
     * @param bookId 书籍id
     * @param bookIsChange 书籍是否改变
     * @return 是否复写发音逻辑(true执行复写,用户可以接管发音功能)
     */
    boolean onGetBookInfoSuccess(int bookId, boolean bookIsChange);

    /**
     * 获取书籍信息失败
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    void onGetBookInfoFail(int code, String msg);

}
