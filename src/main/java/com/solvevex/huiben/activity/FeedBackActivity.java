/*
 * Shows a full-screen camera preview for sending a photo of the current view as user feedback.
 * Camera id and preview size come from the intent, or from DeviceConfig when any extra is missing.
 * Tapping the photo button hands this activity to CameraUtils as the preview callback. The frame
 * it receives is encoded as JPEG and uploaded through the base SDK, but only when a network
 * monitor callback has marked the network available. A weak-referenced handler hides the result
 * tip after two seconds and performs the delayed close from the cancel button.
 */
package com.solvevex.huiben.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.FeedbackCallback;
import com.dravaren.basesdk.common.DeviceConfig;
import com.solvevex.huiben.R;
import com.solvevex.huiben.audiotips.ClickAudioListener;
import com.solvevex.huiben.preview.CameraSurfaceView;
import com.solvevex.huiben.utils.CameraUtils;
import com.solvevex.huiben.utils.NetworkMonitor;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

public class FeedBackActivity extends AppCompatActivity implements Camera.PreviewCallback, NetworkMonitor.INetworkStateCallback {
    public static final String INTENT_KEY_CAMERA_ID = "INTENT_KEY_CAMERA_ID";
    public static final String INTENT_KEY_CAMERA_WIDTH = "INTENT_KEY_CAMERA_WIDTH";
    public static final String INTENT_KEY_CAMERA_HEIGHT = "INTENT_KEY_CAMERA_HEIGHT";
    public static final String TAG = FeedBackActivity.class.getSimpleName();
    public static final int HANDLER_MESSAGE_TOAST = 3;
    public static final int REQUEST_CAMERA = 2;
    /**
     * Static, so it outlives a single instance. The handler compares against it to avoid hiding a
     * tip that a newer success has just shown.
     */
    private static long lastSuccessTime;
    private static final int HANDLER_MESSAGE_AUDIO = 1;
    private TextView tvPhotoFeedback;
    private CameraSurfaceView cameraSurfaceView;
    private FrameLayout fitCameraFrameLayout;
    private TextView tvCancel;
    private ToastHandler toastHandler;
    private TextView tvSuccessTip;
    private boolean isNetAvailable;
    private boolean isHandleUpload;
    private NetworkMonitor networkMonitor;
    private int mCameraId;
    private int mCameraWidth;
    private int mCameraHeight;
    /**
     * Tells onResume whether to restart the preview. It is set after a permission grant, a new
     * intent or a pause, but not on a first launch that already had permission, since initCamera
     * started the preview then.
     */
    private boolean isRequestCamera = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        setUp();
        init();
        initView();
    }

    private void setUp() {
        if (getIntent() != null) {
            // -1 marks a missing extra, and initCamera treats any -1 as a reason to use the
            // DeviceConfig values for all three.
            mCameraId = getIntent().getIntExtra(INTENT_KEY_CAMERA_ID, -1);
            mCameraWidth = getIntent().getIntExtra(INTENT_KEY_CAMERA_WIDTH, -1);
            mCameraHeight = getIntent().getIntExtra(INTENT_KEY_CAMERA_HEIGHT, -1);
        }
    }

    private void init() {
        networkMonitor = new NetworkMonitor(this);
        networkMonitor.registerNetMonitor(this);
        toastHandler = new ToastHandler(this);
        VTBaseSDKManagerExt.getInstance().initialize(this);
        // Only the camera permission decides whether to start now. Otherwise
        // onRequestPermissionsResult calls initCamera after the grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        isRequestCamera = true;
    }

    /**
     * Adds the preview view filling the container, then starts the preview through CameraUtils.
     */
    private void initCamera() {
        fitCameraFrameLayout = (FrameLayout) findViewById(R.id.fl_preview_container);
        if (mCameraId != -1 && mCameraWidth != -1 && mCameraHeight != -1) {
            cameraSurfaceView = new CameraSurfaceView(this, mCameraId, mCameraWidth, mCameraHeight);
        } else {
            cameraSurfaceView = new CameraSurfaceView(this, DeviceConfig.getCameraId(), DeviceConfig.getPreviewWidth(), DeviceConfig.getPreviewHeight());
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fitCameraFrameLayout.addView(cameraSurfaceView, params);
        CameraUtils.startPreview();
    }

    private void initView() {
        tvPhotoFeedback = (TextView) findViewById(R.id.tv_photo_feedback);
        tvCancel = (TextView) findViewById(R.id.tv_cancel_feedback);
        tvCancel.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View view) {
                if (toastHandler != null) {
                    //延迟关闭页面
                    toastHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_AUDIO, 200);
                }
            }
        });
        tvPhotoFeedback.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View view) {
                uploadPhoto();
            }
        });
        tvSuccessTip = (TextView) findViewById(R.id.tv_success_tip);
    }

    /**
     * Passing this registers the activity as the Camera.PreviewCallback, so the result arrives in
     * onPreviewFrame.
     */
    private void uploadPhoto() {
        CameraUtils.takePicture(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isRequestCamera) {
            CameraUtils.startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview whenever the screen leaves the foreground, and has onResume restart it.
        CameraUtils.stopPreview();
        isRequestCamera = true;
    }

    /**
     * Releases the camera, stops the network monitor and drops pending handler messages on every
     * close path. Clearing the field makes later callbacks skip posting.
     */
    @Override
    public void finish() {
        super.finish();
        CameraUtils.releaseCamera();
        networkMonitor.unregisterNetMonitor();
        if (toastHandler != null) {
            toastHandler.removeCallbacksAndMessages(null);
            toastHandler = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, for the camera permission, is checked. A denial leaves the screen
        // without a preview.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {//授权成功
                initCamera();
                isRequestCamera = true;
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // CameraUtils is called with null before the frame is used. The JPEG is encoded at quality
        // 100 over the full frame, at the camera's preview size.
        CameraUtils.takePicture(null);
        Camera.Size size = camera.getParameters().getPreviewSize();
        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuv.compressToJpeg(new Rect(0, 0, yuv.getWidth(), yuv.getHeight()), 100, out);
        byte[] bytes = out.toByteArray();
        userFeedbackUpload(bytes);
    }

    /**
     * 上传反馈
     */
    private void userFeedbackUpload(byte[] bytes) {
        // Offline uploads fail at once with the failure tip. isHandleUpload is not touched on this
        // path.
        if (!isNetAvailable) {
            tvSuccessTip.setVisibility(View.VISIBLE);
            tvSuccessTip.setText(getString(R.string.feedback_failure_tip));
            if (toastHandler != null) {
                toastHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_TOAST, 2000);
            }
            return;
        }
        // Drops a new frame while an upload is still in progress. Both callbacks clear the flag
        // again.
        if (isHandleUpload) {
            return;
        }
        isHandleUpload = true;
        VTBaseSDKManagerExt.getInstance().userFeedback(bytes, new FeedbackCallback() {

            @Override
            public void onFeedbackSuccess() {
                isHandleUpload = false;
                // Recording the success time lets the delayed hide below keep this tip visible for
                // its full two seconds.
                lastSuccessTime = System.currentTimeMillis();
                tvSuccessTip.setVisibility(View.VISIBLE);
                tvSuccessTip.setText(getString(R.string.feedback_success_tip));
                if (toastHandler != null) {
                    toastHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_TOAST, 2000);
                }
            }

            @Override
            public void onFeedbackFail(int errorCode, String errorMsg) {//上传失败
                isHandleUpload = false;
                tvSuccessTip.setText(getString(R.string.feedback_failure_tip));
                tvSuccessTip.setVisibility(View.VISIBLE);
                if (toastHandler != null) {
                    toastHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_TOAST, 2000);
                }
            }
        });
    }

    @Override
    public void onAvailable() {
        isNetAvailable = true;
    }

    @Override
    public void onDisconnect() {
        isNetAvailable = false;
    }

    /**
     * Holds the activity weakly so a pending delayed message does not keep it alive. Its messages
     * are cleared in finish.
     */
    public class ToastHandler extends Handler {
        private WeakReference<Activity> weakReference;

        public ToastHandler(Activity activity) {
            weakReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (weakReference.get() == null) {
                return;
            }
            switch (msg.what) {
                case HANDLER_MESSAGE_TOAST:
                    // Example: a success at 0 ms queues a hide for 2000 ms, and a second success
                    // at 1500 ms moves lastSuccessTime to 1500. At 2000 ms only 500 ms have
                    // passed, so the tip stays; the second message at 3500 ms hides it. Failures
                    // do not move lastSuccessTime.
                    if (System.currentTimeMillis() - lastSuccessTime >= 2000) {
                        tvSuccessTip.setVisibility(View.GONE);
                    }
                    break;
                case HANDLER_MESSAGE_AUDIO:
                    finish();
                    break;
            }
        }
    }
}
