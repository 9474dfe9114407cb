/*
 * A SurfaceView that forwards the three SurfaceHolder callbacks to one optional listener. Only
 * surfaceCreated passes the holder on, so the listener must keep it if it needs the surface later.
 * Events that arrive while no listener is set are dropped, not queued.
 */
package com.solvevex.huiben.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface of the reading camera's preview; reports the surface's life to its SurfaceStateCallback.
 */
public class VTCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceStateCallback mSurfaceStateCallback;

    public VTCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Replaces any earlier callback. If this is set after surfaceCreated has already fired, the
     * holder from that creation is not delivered.
     */
    public void setSurfaceStateCallback(SurfaceStateCallback callback) {
        mSurfaceStateCallback = callback;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mSurfaceStateCallback != null) {
            mSurfaceStateCallback.onSurfaceCreated(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mSurfaceStateCallback != null) {
            mSurfaceStateCallback.onSurfaceChanged();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mSurfaceStateCallback != null) {
            mSurfaceStateCallback.onSurfaceDestroyed();
        }
    }

    public interface SurfaceStateCallback {
        void onSurfaceCreated(SurfaceHolder holder);

        void onSurfaceChanged();

        void onSurfaceDestroyed();
    }
}
