/*
 * Runs the main reading screen on top of the Unity player. It hosts a drawer with a settings page
 * and a main page, drives the camera preview surface, and starts recognition through the inherited
 * SDK manager. A trial check guards licence setup, network recovery and camera opening. Once the
 * stored activation time is at least a day old, it stops recognition and audio tips and shows a
 * dialog that cannot be cancelled and only exits. The camera opens only after both the preview
 * surface exists and first start-up has finished, whichever comes last.
 */
package com.solvevex.huiben.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.SurfaceHolder;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.solvevex.huiben.R;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.feature.SquirrelBox;
import com.solvevex.huiben.fragment.MainFragment;
import com.solvevex.huiben.fragment.SettingFragment;
import com.solvevex.huiben.fragment.dialog.DeviceLogoutDialogFragment;
import com.solvevex.huiben.listener.DrawerLayoutListener;
import com.solvevex.huiben.listener.IDialogListener;
import com.solvevex.huiben.preview.VTCameraCtrl;
import com.solvevex.huiben.preview.VTCameraPreview;
import com.solvevex.huiben.utils.LogUtils;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.utils.TimeUtils;
import com.solvevex.huiben.view.VTDrawLayout;

import me.jessyan.autosize.AutoSize;

public class BRMainU3dActivity extends UnityPlayerActivity {
    private static final String TAG = BRMainU3dActivity.class.getSimpleName();
    /**
     * True between onSurfaceCreated and onSurfaceDestroyed; openCamera checks it so the SDK is
     * never handed a camera controller without a surface holder.
     */
    private boolean mSurfaceCreateFlag = false;
    private AlertDialog mProbationDialog;
    private MainFragment mainFragment;
    private SquirrelBox mSquirrelBox;//广告弹窗
    private DeviceLogoutDialogFragment mLogoutDialog;
    private VTDrawLayout vtDrawLayout;
    private VTCameraCtrl mCameraCtrl;
    private FragmentManager fragmentManager;
    /**
     * When the advert dialog closes, any welcome audio is stopped, the cover tips start, and
     * recognition begins. This is the path startApp takes instead of its other branches when an
     * advert is shown.
     */
    private IDialogListener mAdvertDialogListener = new IDialogListener() {
        @Override
        public void onShow() {

        }

        @Override
        public void onDismiss() {
            mVTBRSDKManager.stopAllAudio();
            mRecognizeAudioTips.startShowCoverTips();
            mVTBRSDKManager.startRecognize();
        }
    };

    /**
     * MainFragment calls this to slide the settings drawer open.
     */
    private DrawerLayoutListener mDrawerLayoutListener = new DrawerLayoutListener() {

        @Override
        public void openSettingMenu() {
            if (vtDrawLayout != null) {
                vtDrawLayout.openLeft();
            }
        }
    };

    /**
     * The drawer is unlocked while open and locked closed once shut, so it can only be opened from
     * code. With no book recognised (mCurBookId -1) and viewId -1, the cover tips pause while the
     * drawer is open and resume when it closes.
     */
    private VTDrawLayout.OnPageChangeListener mDrawLayoutListener = new VTDrawLayout.OnPageChangeListener() {
        @Override
        public void onPageOpened(int viewId) {
            LogUtils.d(TAG, "viewId=" + viewId);
            if ((mCurBookId == -1) && (viewId == View.NO_ID)) {
                mRecognizeAudioTips.stopShowCoverTips();
            }
            vtDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        @Override
        public void onPageClosed(int viewId) {
            LogUtils.d(TAG, "viewId=" + viewId);
            if ((mCurBookId == -1) && (viewId == View.NO_ID)) {
                mRecognizeAudioTips.startShowCoverTips();
            }
            vtDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    };

    /**
     * Hands the preview surface holder to the camera controller. The camera is opened when the
     * surface appears and closed when it goes, with mSurfaceCreateFlag kept in step.
     */
    private VTCameraPreview.SurfaceStateCallback mSurfaceStateCallback = new VTCameraPreview.SurfaceStateCallback() {
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            LogUtils.d(TAG, "");
            mSurfaceCreateFlag = true;
            mCameraCtrl.setSurfaceHolder(holder);
            openCamera();//SurfaceHolder创建完成后，打开相机
        }

        @Override
        public void onSurfaceChanged() {

        }

        @Override
        public void onSurfaceDestroyed() {
            LogUtils.d(TAG, "");
            mSurfaceCreateFlag = false;
            mCameraCtrl.setSurfaceHolder(null);
            closeCamera();
        }
    };

    /**
     * Last values sent to Unity by changeUI, so repeated calls with the same index send nothing.
     */
    private int mCurAnimIndex = 0;
    private int mCurAnimType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The trial dialog is always dismissed here, so it must already exist; initView builds it
        // during onCreate.
        mProbationDialog.dismiss();
    }

    /**
     * Builds the drawer fragments, the camera controller, the advert box, the logout dialog and
     * the trial dialog. Everything later in this class assumes these exist.
     */
    private void initView() {
        setContentView(R.layout.act_main);

        fragmentManager = getSupportFragmentManager();
        vtDrawLayout = findViewById(R.id.vt_drawer_layout);

        mainFragment = MainFragment.newInstance();
        mainFragment.setListener(mDrawerLayoutListener);
        SettingFragment settingFragment = SettingFragment.newInstance();
        settingFragment.setListener(this);

        vtDrawLayout.addLeftFragment(fragmentManager, settingFragment, SettingFragment.class.getSimpleName());
        vtDrawLayout.addMainFragment(fragmentManager, mainFragment, MainFragment.class.getSimpleName());

        vtDrawLayout.setOnPageChangeListener(mDrawLayoutListener);

        mCameraCtrl = new VTCameraCtrl(this);
        mSquirrelBox = new SquirrelBox(this);
        mLogoutDialog = new DeviceLogoutDialogFragment();
        // Not cancelable, so the only way out is the button, which finishes the activity.
        mProbationDialog = new AlertDialog.Builder(this).setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                finish();
            }
        }).setCancelable(false).setTitle("温馨提示").setMessage("您的试用已到期，请联系客服人员。").create();
    }

    @Override
    protected void initializeLicense(String key) {
        if (!checkActiveDate()) {
            return;
        }
        super.initializeLicense(key);
    }

    @Override
    protected void startApp() {
        mVTBRSDKManager.stopAllAudio();
        if (mSquirrelBox.canShowAdvertDialog()) {//判断是否可以显示广告弹窗
            mInitFlag = true;
            openCamera();
            mSquirrelBox.setDialogListener(mAdvertDialogListener);
            mSquirrelBox.showAdvertDialog();
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.WELCOME_AUDIOS_ADVERT);
        } else if (!mInitFlag) {
            mInitFlag = true;
            openCamera();
            VTAudioCtrl.getInstance().playSysAudios(SysAudioConstant.WELCOME_AUDIOS1);
        } else {
            mVTBRSDKManager.startRecognize();
        }
    }

    @Override
    public void onAvailable() {//网络通了
        if (!checkActiveDate()) {
            return;
        }
        super.onAvailable();
    }

    /**
     * 检测试用时长是否到期
     */
    private boolean checkActiveDate() {
        // A stored value of 0 skips the check and counts as active.
        long activeDateTime = SharedPrefsUtil.getActiveDateTime(BRMainU3dActivity.this);
        LogUtils.i(TAG, "now=" + System.currentTimeMillis());
        LogUtils.i(TAG, "activeDateTime=" + activeDateTime);
        LogUtils.i(TAG, "result=" + TimeUtils.diffDaysByMs(System.currentTimeMillis(), activeDateTime));
        // For example, if diffDaysByMs reports 1 or more between now and the activation time, this
        // branch tears down recognition and returns false. Any smaller result returns true.
        if ((activeDateTime != 0) && (TimeUtils.diffDaysByMs(System.currentTimeMillis(), activeDateTime) >= 1)) {
            // If the dialog is already up, the teardown has already run, so it simply reports
            // expiry again.
            if (mProbationDialog.isShowing()) {
                return false;
            }
            mCurBookId = -1;
            mCurPageId = -1;
            mVTBRSDKManager.stopRecognize();
            mVTBRSDKManager.closeCamera();
            mDownloadAudioTips.removeCallbacksAndMessages(null);
            mAppAudioTips.removeCallbacksAndMessages(null);
            mRecognizeAudioTips.removeCallbacksAndMessages(null);
            AutoSize.cancelAdapt(BRMainU3dActivity.this);
            // Posted to the UI thread because this check also runs from network callbacks.
            runOnUiThread(() -> mProbationDialog.show());
            return false;
        }
        return true;
    }

    /**
     * Called from onResume, the surface callback and first start-up. The SDK opens the camera only
     * on the call where both flags are finally true.
     */
    private void openCamera() {
        if (!checkActiveDate()) {
            return;
        }
        if (mSurfaceCreateFlag && mInitFlag) {
            mVTBRSDKManager.openCamera(mCameraCtrl);
        }
    }

    private void closeCamera() {
        mVTBRSDKManager.closeCamera();
    }

    @Override
    public void onRecognizeFail(int errorCode, String errorMsg) {
        super.onRecognizeFail(errorCode, errorMsg);
        if ((errorCode == 1002) && !mLogoutDialog.isAdded()) {
            deviceLogout();
        }
    }

    /**
     * Stops recognition, tips and audio before the logout prompt plays. Continuing re-runs licence
     * setup, which still goes through the trial check. Exiting ends the process.
     */
    public void deviceLogout() {
        LogUtils.d(TAG, "");
        mVTBRSDKManager.stopRecognize();
        mRecognizeAudioTips.stopAllTips();
        mDownloadAudioTips.stopDownloadResTips();
        mVTBRSDKManager.stopAllAudio();

        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_LOGOUT_TIPS);
        mLogoutDialog.setDialogListener(new DeviceLogoutDialogFragment.ILogoutDialogListener() {
            @Override
            public void onContinueRead() {
                initializeLicense("YOUR_LICENSE_KEY");
            }

            @Override
            public void onExitApp() {
                System.exit(0);
            }
        });
        mLogoutDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Exposed so the preview view can report surface lifecycle events back to this activity.
     */
    public VTCameraPreview.SurfaceStateCallback getSurfaceStateCallback() {
        return mSurfaceStateCallback;
    }
    @Override
    protected void changeUI(int index, int type) {
        LogUtils.i(TAG,"index=" + index +", type=" + mCurAnimType);
        if (mCurAnimIndex != index) {
            if (mCurAnimType != type) {
                mCurAnimType = type;
                UnityPlayer.UnitySendMessage("Canvas", "ChangeFace", "" + mCurAnimType);
            }

            mCurAnimIndex = index;
            UnityPlayer.UnitySendMessage("Canvas", "ChangeFace", "" + mCurAnimIndex);
        }



    }
}
