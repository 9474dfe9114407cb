package com.dravaren.vtbrsdk.base;

/**
 * Camera controller the SDK opens to get preview frames; a caller may hand in its own.
 */
public abstract class AbstractVTCameraCtrl {

    /**
     * Receives every preview frame (NV21, at the size passed to openCamera).
     */
    public interface ICameraPreviewCallback {
        void onPreview(byte[] frame);
    }

    /**
     * @return true if the camera is open and previewing
     */
    public abstract boolean openCamera(int cameraId, int width, int height, ICameraPreviewCallback cb);

    public abstract void closeCamera();
}
