/*
 * Stand-in for bga-qrcode's cn.bingoogolapple.qrcode.core.QRCodeView (not served here). It opens
 * the back camera with android.hardware.Camera and takes its preview frames (NV21) through a
 * preview callback, without drawing the preview. While spotting, each frame is handed to
 * processData; the first text found stops spotting and goes to Delegate.onScanQRCodeSuccess,
 * posted to the main thread. A change between dark and light frames (mean luma below 60) goes to
 * Delegate.onCameraAmbientBrightnessChanged the same way.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class QRCodeView extends RelativeLayout implements Camera.PreviewCallback {
    private static final int DARK_LUMA = 60;
    protected Camera mCamera;
    protected ScanBoxView mScanBoxView;
    protected Delegate mDelegate;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mSpotTask = () -> mSpotting = true;
    private boolean mSpotting;
    private boolean mDark;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScanBoxView = new ScanBoxView(context);
        mScanBoxView.setVisibility(GONE);
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Decodes one NV21 frame of the given preview size; returns the text, or null if none is found.
     */
    protected abstract String processData(byte[] data, int width, int height);

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return mScanBoxView;
    }

    /** Opens the back camera and starts its preview; does not start spotting. */
    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new IllegalStateException("no back camera");
            }
            mCamera.setPreviewCallback(this);
            mCamera.setPreviewTexture(new SurfaceTexture(10)); // a camera delivers frames only with a target
            mCamera.startPreview();
        } catch (Exception e) {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
        }
    }

    /** Stops spotting, hides the scan box and releases the camera. */
    public void stopCamera() {
        stopSpot();
        mScanBoxView.setVisibility(GONE);
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void showScanRect() {
        mScanBoxView.setVisibility(VISIBLE);
    }

    public void startSpot() {
        mHandler.removeCallbacks(mSpotTask);
        mSpotting = true;
    }

    public void startSpotDelay(int delay) {
        mHandler.removeCallbacks(mSpotTask);
        mHandler.postDelayed(mSpotTask, delay);
    }

    public void stopSpot() {
        mHandler.removeCallbacks(mSpotTask);
        mSpotting = false;
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || camera == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (data.length < size.width * size.height) {
            return;
        }
        checkBrightness(data, size.width * size.height);
        if (!mSpotting) {
            return;
        }
        String result = processData(data, size.width, size.height);
        if (result != null) {
            mSpotting = false;
            mHandler.post(() -> {
                if (mDelegate != null) {
                    mDelegate.onScanQRCodeSuccess(result);
                }
            });
        }
    }

    private void checkBrightness(byte[] data, int lumaLength) {
        long sum = 0;
        int count = 0;
        for (int i = 0; i < lumaLength; i += 16) {
            sum += data[i] & 0xff;
            count++;
        }
        boolean dark = count > 0 && sum / count < DARK_LUMA;
        if (dark != mDark) {
            mDark = dark;
            mHandler.post(() -> {
                if (mDelegate != null) {
                    mDelegate.onCameraAmbientBrightnessChanged(dark);
                }
            });
        }
    }

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }
}
