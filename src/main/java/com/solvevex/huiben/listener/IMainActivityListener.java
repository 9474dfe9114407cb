package com.solvevex.huiben.listener;

import com.dravaren.vtbrsdk.model.VTBRBookDataModel;

/**
 * What the reading activity (BRBaseActivity) tells the preview page.
 */
public interface IMainActivityListener {

    /**
     * 识别结果
     *
     * @param data the recognised book and page
     */
    void notifyRecognizeResult(VTBRBookDataModel data);

    /**
     * Same values as BRBaseActivity.changeUI(index, type): type -3 is the download progress with
     * the percent in index, type -2 a state change with the state in index (3 reading).
     */
    void notifyUIChange(int index, int type);

    /**
     * 播放控制复位
     */
    void notifyResetPlayCtrl();
}
