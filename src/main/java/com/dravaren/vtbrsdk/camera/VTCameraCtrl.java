package com.dravaren.vtbrsdk.camera;

import com.dravaren.vtbrsdk.base.AbstractVTCameraCtrl;

/**
 * The SDK's default camera controller: previews without a view through {@link VTCamera1}.
 */
public class VTCameraCtrl extends AbstractVTCameraCtrl {
    private VTCamera1 mCamera = new VTCamera1();

    @Override
    public boolean openCamera(int cameraId, int width, int height, ICameraPreviewCallback cb) {
        return mCamera.openCamera(cameraId, width, height, cb);
    }

    @Override
    public void closeCamera() {
        mCamera.closeCamera();
    }
}
