/*
 * Runs the launch screen, which checks four runtime permissions through
 * SplashActivityPermissionsDispatcher and then opens VTBRU3dActivity. Depending on the stored
 * open-view setting, it opens the next screen after a 1000 ms delay with the splash layout, or at
 * once. onCreate starts the check; the dispatcher calls onCreateAction when every permission is
 * granted and one of two denial handlers otherwise. Both denial paths show a blocking dialog whose
 * button finishes the activity. The delayed start goes through IntentHandler as a delayed message.
 */
package com.solvevex.huiben.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvevex.huiben.R;
import com.solvevex.huiben.utils.AppManager;
import com.solvevex.huiben.utils.CameraUtils;
import com.solvevex.huiben.utils.LogUtils;
import com.solvevex.huiben.utils.SharedPrefsUtil;

import java.lang.reflect.Field;

import me.jessyan.autosize.AutoSize;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";
    private static final int HANDLER_DELAY_START_ACTIVITY = 1;
    private static final int HANDLER_DELAY_TO_MAIN_TIME = 1000;

    private IntentHandler intentHandler;
    /**
     * Target built in onCreateAction; startToIntent does nothing while it is still null.
     */
    private Intent intent;
    private boolean mPermissionsAllowed;
    private boolean mDenyDialogHasShow;
    /**
     * Stored open-view setting: 0 shows the splash layout and delays the start, and 1 sets no
     * layout and starts at once.
     */
    private int openFirstViewId;

    /**
     * Only message HANDLER_DELAY_START_ACTIVITY is acted on; other messages are ignored.
     */
    public class IntentHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_DELAY_START_ACTIVITY:
                    startToIntent();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int flags = getIntent().getFlags();
        // An intent flagged as bringing an existing task to the front ends this extra splash at
        // once instead of starting a second flow.
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        //设置启动页到第几个页面
        openFirstViewId = SharedPrefsUtil.getOpenView(this);
        if(openFirstViewId == 0){
            setContentView(R.layout.activity_splash);
        }
        AppManager.getAppManager().addActivity(this);

        intentHandler = new IntentHandler();
        mPermissionsAllowed = false;
        mDenyDialogHasShow = false;
        initEnv();
        // Must come after intentHandler is created, because permissions that are already granted
        // make this call run onCreateAction synchronously.
        SplashActivityPermissionsDispatcher.onCreateActionWithPermissionCheck(SplashActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A delayed start still pending when the user leaves must not open the next screen.
        if (intentHandler != null) {
            intentHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    @SuppressLint("NeedOnRequestPermissionsResult")
    public void onRequestPermissionsResult(int
                                                   requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the dispatcher, which picks the grant, denied or never-ask handler.
        SplashActivityPermissionsDispatcher.onRequestPermissionsResult(SplashActivity.this, requestCode, grantResults);
    }

    /**
     * Runs only once all four permissions are granted. Below API 23 there are no runtime grants,
     * so the camera is test-opened; from API 23 on, the grant itself counts. With open-view 0 the
     * start is posted 1000 ms later, with 1 it happens at once, and any other value starts
     * nothing.
     */
    @NeedsPermission(value = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    void onCreateAction() {
        mPermissionsAllowed = true;

        LogUtils.d(TAG, "<onCreateAction> mPermissionsAllowed=" + mPermissionsAllowed);
        LogUtils.d(TAG, "check1=" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.M));

        boolean checkCamPermission = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            checkCamPermission = SplashActivity.isHaveCameraPermission();
        } else {

            checkCamPermission = true;
        }
        LogUtils.d(TAG, "<onCreateAction> checkCamPermission=" + checkCamPermission);
        if (mPermissionsAllowed && checkCamPermission) {
            LogUtils.w(TAG, "Enter application");
            intent = new Intent(SplashActivity.this, VTBRU3dActivity.class);
            if(SharedPrefsUtil.getOpenView(this) == 0){
                intentHandler.sendEmptyMessageDelayed(HANDLER_DELAY_START_ACTIVITY, HANDLER_DELAY_TO_MAIN_TIME);
            }else if(SharedPrefsUtil.getOpenView(this) == 1){
                startToIntent();
            }
        } else {
            LogUtils.e(TAG, "Permissions isn't granted");
            showPermissionErrorDialog();
        }
    }

    @OnPermissionDenied(value = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    void onPermissionDenied() {
        LogUtils.e(TAG, "<onPermissionDenied> mPermissionsAllowed=" + mPermissionsAllowed);
        showPermissionErrorDialog();
    }

    @OnNeverAskAgain(value = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    void onPermissionNeverAskAgain() {
        LogUtils.e(TAG, "<onPermissionNeverAskAgain> mPermissionsAllowed=" + mPermissionsAllowed);
        showPermissionErrorDialog();
    }

    /**
     * Shows a non-cancelable warning whose only button finishes this activity; AutoSize adaptation
     * is turned off first so the dialog keeps system sizing.
     */
    private void showPermissionErrorDialog() {
        if (mDenyDialogHasShow) {
            LogUtils.w(TAG, "<showPermissionErrorDialog> dialog has been showed");
            return;
        }

        AutoSize.cancelAdapt(SplashActivity.this);
        new AlertDialog.Builder(SplashActivity.this)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialogInterface, int i) {
                        SplashActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .setTitle("Warning")
                .setMessage(("请确认权限是否全部打开")
                ).show();
    }

    private void initEnv() {

        String versionName = null;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }

    private boolean checkVivoCameraPermission() {
        boolean ret = true;
        Camera vCam = Camera.open();
        try {
            final Class camClass = vCam.getClass();
            Field field = camClass.getDeclaredField("mHasPermission");
            field.setAccessible(true);

            vCam.release();
            ret = (boolean) field.get(vCam);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                vCam.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Starts the prepared intent and finishes this activity.
     */
    private void startToIntent() {
        if (intent != null) {
            startActivity(intent);
            AppManager.getAppManager().finishActivity();
        }
    }

    /**
     * Probes camera access by opening the camera, writing its own parameters back and releasing
     * it. Camera.open returns null when there is no back-facing camera, so camera 0 is tried next.
     * Any exception, including a failed open, yields false, and a camera already open is released.
     */
    public static boolean isHaveCameraPermission() {
        boolean res = false;
        Camera c = null;
        try {
            c = Camera.open();
            if(c == null) {
                c = Camera.open(0);
            }
            Camera.Parameters params = c.getParameters();
            c.setParameters(params);
            c.release();
            res = true;
        } catch (Exception e) {
            CameraUtils.release(c);
            res = false;
        }
        return res;
    }


}
