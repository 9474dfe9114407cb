package com.dravaren.basesdk.api;

/**
 * Callback for SDK licence initialisation; exactly one of the two methods reports the outcome.
 */
public interface InitializeCallback {
    /**
     * The licence was accepted and the device configuration fetched.
     */
    void onInitSuccess();

    /**
     * Initialisation failed
     * @param code error code
     * @param msg description
     */
    void onInitFail(int code, String msg);
}
