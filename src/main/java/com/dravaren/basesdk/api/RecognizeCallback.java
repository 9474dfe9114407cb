package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.RecognizeEntity;

/**
 * Callback for a recognition request; success also carries the time the request took.
 */
public interface RecognizeCallback {
    /**
     * Recognition successful
     * @param brsBean result data
     * @param elapsedTime time the request took, in milliseconds
     */
    void onRecognizeSuccess(RecognizeEntity.BrsBean brsBean, long elapsedTime);

    /**
     * Recognition failed
     * @param errCode  errCode
     * @param describe description
     */
    void onRecognizeFail(int errCode, String describe);
}
