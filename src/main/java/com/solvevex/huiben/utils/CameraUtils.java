package com.solvevex.huiben.utils;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The one camera of the feedback screen: CameraSurfaceView opens it and shows its preview,
 * FeedBackActivity starts, stops and releases it and takes one frame.
 */
public class CameraUtils {

    private static final String TAG = CameraUtils.class.getSimpleName();
    private static Camera mCamera;

    /**
     * Opens the camera with an NV21 preview of the given size; false if it cannot be opened.
     */
    public static boolean openCamera(int cameraId, int width, int height) {
        releaseCamera();
        try {
            mCamera = open(cameraId, width, height);
            return true;
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "open camera " + cameraId + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Opens a camera with an NV21 preview of the given size (also for the reading screen's
     * VTCameraCtrl); a camera whose setup fails is released before the exception goes on.
     */
    public static Camera open(int cameraId, int width, int height) {
        Camera camera = Camera.open(cameraId);
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            return camera;
        } catch (RuntimeException e) {
            camera.release();
            throw e;
        }
    }

    public static void setPreviewDisplay(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            LogUtils.e(TAG, "exception: " + e.getMessage());
        }
    }

    public static void startPreview() {
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    /**
     * Hands the next preview frames to cb; null stops them, so a callback that passes null on its
     * first frame gets exactly one.
     */
    public static void takePicture(Camera.PreviewCallback cb) {
        if (mCamera != null) {
            mCamera.setPreviewCallback(cb);
        }
    }

    public static void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public static void releaseCamera() {
        release(mCamera);
        mCamera = null;
    }

    /**
     * Stops a camera's frames and preview and releases it; null is ignored.
     */
    public static void release(Camera camera) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "exception: " + e.getMessage());
        }
    }
}
