/*
 * Opens a legacy android.hardware.Camera on a dedicated handler thread and blocks the caller until
 * that open attempt ends. It then configures an NV21 preview into an offscreen SurfaceTexture and
 * forwards each preview frame's bytes to the caller's ICameraPreviewCallback. The camera object
 * and the handler thread are shared fields that openCamera fills and closeCamera releases and
 * nulls, camera first, then thread.
 */
package com.dravaren.vtbrsdk.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import com.dravaren.vtbrsdk.base.AbstractVTCameraCtrl;
import com.dravaren.vtbrsdk.utils.LogUtils;

import java.io.IOException;
import java.util.List;

/*
 * Define camera api, support old Camera API.
 */
public class VTCamera1 implements Camera.PreviewCallback{
    private static final String TAG = VTCamera1.class.getSimpleName();

    private Context mActivityContext;
    private Camera mCamera;
    private CameraHandlerThread mCameraThread;
    public static final int MAGIC_TEXTURE_ID = 10;
    /**
     * Offscreen preview target: setPreviewTexture needs a surface or texture before startPreview,
     * and no view is involved.
     */
    private SurfaceTexture surfaceTexture = new SurfaceTexture(MAGIC_TEXTURE_ID);

    private AbstractVTCameraCtrl.ICameraPreviewCallback mICameraPreviewCb;


    /**
     * Returns false when Camera.open failed or the texture could not be attached, and true once
     * preview has started; the callback is stored first so the earliest frames already reach it.
     */
    public boolean openCamera(int cameraId, int width, int height, AbstractVTCameraCtrl.ICameraPreviewCallback cb) {
        this.mICameraPreviewCb = cb;
        mCameraThread = new CameraHandlerThread("Camera open thread");
        // Holding this thread's monitor before the open is posted means notifyCameraOpened,
        // synchronized on the same object, cannot run until wait() releases the monitor, so the
        // notification cannot be missed.
        synchronized (mCameraThread) {
            long startTime = System.currentTimeMillis();
            // With a single camera only id 0 exists, so any requested id is replaced; for example
            // cameraId 1 on a one-camera device becomes 0.
            if(Camera.getNumberOfCameras() == 1) {
                cameraId = 0;
            }
            LogUtils.i(TAG, "cameraId = " + cameraId);
            mCameraThread.openCamera(cameraId);
            LogUtils.d(TAG, "openCamera time=" + (System.currentTimeMillis() - startTime));
        }
        return initializeCamera(width, height, this);
    }

    public void closeCamera() {
        LogUtils.w(TAG, "");
        if (mCamera != null) {
            try {
                // Preview is stopped and the callback cleared before release, so no frame is
                // delivered to a released camera.
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mCameraThread != null) {
            mCameraThread.quit();
            mCameraThread = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mICameraPreviewCb != null) {
            mICameraPreviewCb.onPreview(data);
        }
    }

    private class CameraHandlerThread extends HandlerThread {
        private Handler mHandler;

        public CameraHandlerThread(String name) {
            super(name);
            // The thread is started before getLooper so the handler can bind to its looper;
            // getLooper waits until that looper exists.
            start();
            mHandler = new Handler(getLooper());
        }

        private synchronized void notifyCameraOpened() {
            notify();
        }

        /**
         * Must be called while holding this thread's monitor, because wait() below needs it;
         * VTCamera1.openCamera takes it.
         */
        void openCamera(int cameraId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCamera = Camera.open(cameraId);
                    } catch (RuntimeException e) {
                        // mCamera stays null, so openCamera returns false.
                        e.printStackTrace();
                    }
                    notifyCameraOpened();
                }
            });

            try {
                // Waits with no timeout; notifyCameraOpened runs whether or not Camera.open threw.
                wait();
            } catch (InterruptedException e) {
                LogUtils.w(TAG, "wait was interrupted");
            }
        }
    }

    /**
     * Continuous-video focus is set only when listed as supported; width and height must be a
     * supported preview size, since setParameters rejects unsupported values.
     */
    private boolean initializeCamera(int width, int height, Camera.PreviewCallback cb) {
        if (mCamera == null) {
            return false;
        }

        Camera.Parameters parameters = mCamera.getParameters();

        parameters.setPreviewSize(width, height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        mCamera.setParameters(parameters);

        // The parameters are read back so the log shows the size the camera actually applied.
        LogUtils.d(TAG, "initializeCamera --> width:" + mCamera.getParameters().getPreviewSize().width + ", height:" + mCamera.getParameters().getPreviewSize().height);

        try {
            mCamera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        mCamera.setPreviewCallback(cb);
        LogUtils.d(TAG, "startPreview");
        mCamera.startPreview();
        return true;
    }

    private void printPreviewSizes(Camera.Parameters parameters) {
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        for (Camera.Size size : sizeList) {
            LogUtils.d(TAG, "printPreviewSizes0(): width=" + size.width + "\theight=" + size.height);
        }
    }

    /**
     * Sets the supported size with the smallest squared distance to width x height, and with <= a
     * later size wins a tie: asking 700x500 with 640x480 and 760x520 listed gives 4000 for both,
     * so 760x520 is set.
     */
    private void getPreviewSize(Camera.Parameters parameters, int width, int height) {
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        double[] arr = new double[sizeList.size()];
        int setWidth, setHeight;
        for (int i = 0; i < sizeList.size(); i++) {
            Camera.Size previewSize = sizeList.get(i);
            setWidth = previewSize.width;
            setHeight = previewSize.height;
            arr[i] = Math.pow(width - setWidth, 2) + Math.pow(height - setHeight, 2);
        }

        double minValue = arr[0];
        int index = 0;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] <= minValue) {
                minValue = arr[i];
                index = i;
            }
        }
        int setWidth1 = sizeList.get(index).width;
        int setHeight1 = sizeList.get(index).height;
        LogUtils.e(TAG, "SetPreviewSize: (width) " + setWidth1 + " x (height) " + setHeight1);
        parameters.setPreviewSize(setWidth1, setHeight1);
    }
}
