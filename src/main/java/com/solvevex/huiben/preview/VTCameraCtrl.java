package com.solvevex.huiben.preview;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.dravaren.vtbrsdk.base.AbstractVTCameraCtrl;
import com.solvevex.huiben.utils.CameraUtils;
import com.solvevex.huiben.utils.LogUtils;

import java.io.IOException;
import java.util.concurrent.FutureTask;

/**
 * The reading screen's camera: previews on the page's surface and hands every NV21 frame to the
 * SDK's preview callback. The camera is opened on its own thread, whose looper then receives the
 * frames, so recognition runs off the UI thread (as VTCamera1 does).
 */
public class VTCameraCtrl extends AbstractVTCameraCtrl {

    private static final String TAG = VTCameraCtrl.class.getSimpleName();
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private HandlerThread mCameraThread;

    /**
     * @param context the hosting screen (android.hardware.Camera itself needs no context)
     */
    public VTCameraCtrl(Context context) {
    }

    /**
     * Set when the preview surface is created, null when it is destroyed.
     */
    public void setSurfaceHolder(SurfaceHolder holder) {
        mSurfaceHolder = holder;
    }

    @Override
    public boolean openCamera(int cameraId, int width, int height, ICameraPreviewCallback cb) {
        closeCamera();
        mCameraThread = new HandlerThread("camera");
        mCameraThread.start();
        FutureTask<Boolean> open = new FutureTask<>(() -> open(cameraId, width, height, cb));
        new Handler(mCameraThread.getLooper()).post(open);
        try {
            return open.get();
        } catch (Exception e) {
            LogUtils.e(TAG, "open camera failed: " + e.getMessage());
            return false;
        }
    }

    private boolean open(int cameraId, int width, int height, ICameraPreviewCallback cb) {
        // With a single camera the requested id is ignored and camera 0 is used.
        if (Camera.getNumberOfCameras() == 1) {
            cameraId = 0;
        }
        LogUtils.i(TAG, "cameraId=" + cameraId + ", size=" + width + "x" + height);
        try {
            mCamera = CameraUtils.open(cameraId, width, height);
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.setPreviewCallback((data, camera) -> {
                if (cb != null) {
                    cb.onPreview(data);
                }
            });
            mCamera.startPreview();
            return true;
        } catch (IOException | RuntimeException e) {
            LogUtils.e(TAG, "open camera failed: " + e.getMessage());
            closeCamera();
            return false;
        }
    }

    @Override
    public void closeCamera() {
        if (mCameraThread != null) {
            mCameraThread.quitSafely();
            mCameraThread = null;
        }
        CameraUtils.release(mCamera);
        mCamera = null;
    }
}
