package com.solvevex.huiben.preview;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solvevex.huiben.utils.CameraUtils;

/**
 * Feedback camera preview: opens the camera through CameraUtils when built and shows its preview
 * once the surface exists. Starting, stopping and releasing are left to the screen.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public CameraSurfaceView(Context context, int cameraId, int width, int height) {
        super(context);
        CameraUtils.openCamera(cameraId, width, height);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        CameraUtils.setPreviewDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
