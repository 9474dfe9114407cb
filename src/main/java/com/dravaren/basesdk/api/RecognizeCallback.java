package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.RecognizeEntity;

/**
 * Callback for a recognition request; brsCode is a long here, unlike the int codes in the debug
 * callback.
 */
public interface RecognizeCallback {
    /**
     * Recognition successful
     * @param brsBean result data
     * @param brsCode Parsed result code
     */
    void onRecognizeSuccess(RecognizeEntity.BrsBean brsBean, long brsCode);

    /**
     * Recognition failed
     * @param errCode  errCode
     * @param describe description
     */
    void onRecognizeFail(int errCode, String describe);
}
