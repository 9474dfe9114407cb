package com.dravaren.basesdk.api;

/**
 * Callback for QR code authorization; success delivers the raw JSON response string rather than a
 * parsed object.
 */
public interface QRCodeAuthCallback {
    /**
     * QR code authorization success
     * @param res:
    {
        "brsCode":2000,
        "brsMsg":"Success",
        "device_id":"125211",
        "trace_id":"0000000",
        "version":"v1"
     }
     */
    void onQRCodeAuthSuccess(String res);

    /**
     * QR code authorization failed
     * @param errorCode error code
     * @param res description
     */
    void onQRCodeAuthFail(int errorCode, String res);

}
