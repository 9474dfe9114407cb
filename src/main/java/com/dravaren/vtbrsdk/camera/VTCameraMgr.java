/*
 * Keeps the given camera controller and opens it with the camera id and preview size from
 * DeviceConfig; closeCamera does nothing until startCamera has stored a controller.
 */
package com.dravaren.vtbrsdk.camera;

import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.vtbrsdk.base.AbstractVTCameraCtrl;
import com.dravaren.vtbrsdk.utils.LogUtils;

public class VTCameraMgr {
    private static final String TAG = VTCameraMgr.class.getSimpleName();
    private AbstractVTCameraCtrl mCameraCtrl;

    public void startCamera(AbstractVTCameraCtrl cameraCtrl, AbstractVTCameraCtrl.ICameraPreviewCallback cb) {
        // The type check only picks a log line; every controller is opened the same way.
        if (cameraCtrl instanceof VTCameraCtrl) {
            LogUtils.d(TAG, "<initCamera> use VTCamera");
        }
        mCameraCtrl = cameraCtrl;
        mCameraCtrl.openCamera(DeviceConfig.getCameraId(),
                DeviceConfig.getPreviewWidth(), DeviceConfig.getPreviewHeight(), cb);
    }

    public void closeCamera() {
        if (mCameraCtrl != null) {
            mCameraCtrl.closeCamera();
        }
    }
}
