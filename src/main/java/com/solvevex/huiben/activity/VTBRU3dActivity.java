/*
 * Gates entry into the app behind an APK version check. startApp enters only when both the base
 * class init and the version check have succeeded; otherwise it asks the server whether a newer
 * version exists. A newer version is downloaded through a VTDownloadMgr that reports to this
 * activity's own download callbacks. Those callbacks drive the progress bar and spoken tips, and
 * on completion they open the system installer and finish the activity. A failed check or download
 * plays a prompt and checks again, bounded by retryCount, while pausing or losing the network
 * stops all downloads and an incoming ring silences audio until the phone returns to idle.
 */
package com.solvevex.huiben.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.VersionCheckCallback;
import com.dravaren.basesdk.network.entity.VersionCheckEntity;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.base.AbstractVTDownload;
import com.dravaren.vtbrsdk.base.RealVTDownload;
import com.dravaren.vtbrsdk.base.VTDownloadMgr;
import com.dravaren.vtbrsdk.download.DownloadMgr;
import com.dravaren.vtbrsdk.download.DownloaderInfo;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.solvevex.huiben.R;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.utils.LogUtils;
import com.solvevex.huiben.utils.VTPhoneStateListener;

import java.io.File;

public class VTBRU3dActivity extends BRMainU3dActivity implements VTPhoneStateListener.IPhoneStatsChangeListener, AbstractVTDownload.IVTDownloadCallback {

    private static final String TAG = VTBRU3dActivity.class.getSimpleName();

    private LinearLayout llAppUpdate;
    private ProgressBar pbUpdateProgress;
    private VTDownloadMgr vtDownloadMgr;
    private Handler mHandler;
    /**
     * Set only when the server reports no newer version or fails with code 1. isInitSuccess
     * combines it with the base result, so until it is true startApp runs the version check
     * instead of entering.
     */
    private boolean mAppVerCheckSuccess = false;

    private VTPhoneStateListener mPhoneStateListener;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // The activity is passed as both context and download callback, so onStart, onProgress,
        // onComplete and onError below receive the events for every download started through
        // vtDownloadMgr.
        RealVTDownload realVTDownload = new RealVTDownload(this, this);
        vtDownloadMgr = new VTDownloadMgr(realVTDownload);

        llAppUpdate = (LinearLayout) findViewById(R.id.ll_app_update);
        pbUpdateProgress = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerPhoneListener();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Resets the bar and stops downloads. onResume does not restart them; an interrupted
        // update only begins again through a later checkApkUpdate.
        pbUpdateProgress.setProgress(0);
        vtDownloadMgr.stopDownloadAll(true);

        unregisterPhoneListener();
    }

    @Override
    protected void initializeLicense(String arContent) {
        super.initializeLicense(arContent);
    }

    private void enterApp() {
        llAppUpdate.setVisibility(View.GONE);
        // Calls the base startApp directly, skipping this class's override, which would otherwise
        // route back into the version check.
        super.startApp();
    }

    @Override
    protected boolean isInitSuccess() {
        // Both must hold, e.g. a base init that succeeded but a version check still pending gives
        // false, so startApp checks the version again.
        return (super.isInitSuccess() && mAppVerCheckSuccess);
    }

    @Override
    public void onInitSuccess() {
        super.onInitSuccess();
    }

    @Override
    protected void startApp() {
        if (!isInitSuccess()) {
            checkApkUpdate();
        } else {
            enterApp();
        }
    }

    @Override
    public void onAvailable() {
        super.onAvailable();
        // Uses the base check, not this class's isInitSuccess, so that on reconnect the version
        // check re-runs only when base init has passed and the version check alone is outstanding.
        if (super.isInitSuccess() && !mAppVerCheckSuccess) {
            checkApkUpdate(); //check version again
        }
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        vtDownloadMgr.stopDownloadAll(true);   //暂停下载
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vtDownloadMgr != null) {
            vtDownloadMgr.onDetach();
        }
    }

    //根据传入当前版本号来判断是否为最新版本，是则不下载，不是则进行下载操作
    private int retryCount = 0;
    /**
     * The check is asynchronous, and a failed result other than code 1 calls this method again at
     * once, so retryCount bounds the chain. Calls that see counts 0 through 5 each send a request,
     * six in all. The seventh sees 6, resets the count and stops.
     */
    protected void checkApkUpdate() {
        LogUtils.i(TAG, "check apk if has new version");
        if (retryCount > 5) {
            // The retries are used up; the next check, e.g. when the network returns, gets a full set again.
            retryCount = 0;
            return;
        }

        retryCount++;
        // Passes 3.1.0 as this app's current version; the server's answer decides between updating
        // and entering.
        VTBaseSDKManagerExt.getInstance().appVerCheck("3.1.0", new VersionCheckCallback() {
            @Override
            public void onVerCheckSuccess(VersionCheckEntity versionCheckEntity) {
                LogUtils.i(TAG, "isHasNewVersion=" + versionCheckEntity.isHasNewVersion());
                if (versionCheckEntity.isHasNewVersion()) {
                    // Starts the download before showing the update panel; onProgress then fills
                    // pbUpdateProgress from zero.
                    downloadApk(versionCheckEntity.getDownloadUrl());
                    llAppUpdate.setVisibility(View.VISIBLE);
                    pbUpdateProgress.setProgress(0);
                } else {
                    mAppVerCheckSuccess = true;
                    enterApp(); //启动app
                }
            }

            @Override
            public void onVerCheckFail(int code, String errMsg) {
                LogUtils.e(TAG, "code=" + code + ", errMsg=" + errMsg);
                // Code 1 is handled like "no newer version": the check counts as passed and the
                // app is entered. Any other code plays the network-timeout prompt unless voice is
                // already playing, then retries with no delay.
                if (code == 1) {
                    mAppVerCheckSuccess = true;
                    enterApp(); //启动app
                } else {
                    if (!VTAudioCtrl.getInstance().isVoicePlaying()) {
                        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_TIMEOUT);
                    }

                    checkApkUpdate();
                }
            }
        });
    }

    protected void downloadApk(@NonNull String url) {
        // installApk later reads update.apk from this same directory, so both must resolve it
        // through PathUtils.getDownloadDirPath.
        String path = PathUtils.getDownloadDirPath(this);
        vtDownloadMgr.startDownload(url, DownloadMgr.TAG_APK, path, -1);
    }

    private void registerPhoneListener() {
        mPhoneStateListener = null;
        // A fresh listener is built on each resume. unregisterPhoneListener must pass this same
        // instance to LISTEN_NONE to stop it, so the field is kept until then.
        mPhoneStateListener = new VTPhoneStateListener(this, this);
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Service.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterPhoneListener() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Service.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        mPhoneStateListener = null;
    }

    /**
     * Set when ringing starts and cleared on the next idle. A ring, then an answered call, then
     * idle still restarts recognition, but an outgoing call that never rang does not.
     */
    public boolean isPhoneRinging = false;
    @Override
    public void onCallStateChanged(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (isPhoneRinging) {
                    isPhoneRinging = false;
                    mVTBRSDKManager.reRecognize();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                isPhoneRinging = true;
                mVTBRSDKManager.stopAllAudio();
                changeUI(2, -2);
                break;
        }
    }

    /**
     * 3.安装APK文件（跳转到系统界面进行安装）
     *
     * @param mContext 上下文
     */
    public void installApk(Activity mContext, Boolean isHasNewVersion) {
        // The path is the download directory plus "/update.apk"; the empty string adds nothing.
        String path = PathUtils.getDownloadDirPath(mContext) + "" + "/" + "update.apk";
        File file = new File(path);
        Intent intent = new Intent("android.intent.action.VIEW");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //1.获得contentUri;mContext:当前APP的上下文;file：APK文件
            Uri contentUri = FileProvider.getUriForFile(mContext, "com.solvevex.huiben.fileprovider", file);
            //2.获得intent
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        mContext.startActivity(intent);
        // Closes this activity once the installer has been started.
        finish();
    }

    private boolean shouldIgnoreDownloadEvent(int type) {
        // Events are handled only for APK downloads while the network monitor reports a
        // connection. For example, an APK error arriving after the network dropped is ignored,
        // leaving the recheck to onAvailable.
        if (DownloadMgr.TAG_APK == type && mNetMonitor.checkNetworkAvailable()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onStart(int taskId, int type) {
        // Unlike the other callbacks, onStart is not filtered by type or network state.
        mVTBRSDKManager.stopAllAudio();
        mDownloadAudioTips.startDownloadApkTips();
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_UPDATE_START);
    }

    @Override
    public void onProgress(int taskId, int progress, int type) {
        if (shouldIgnoreDownloadEvent(type)) return;
        pbUpdateProgress.setProgress(progress);
    }

    @Override
    public void onFileSize(int taskId, long fileSize, int type) {

    }

    @Override
    public void onComplete(int taskId, DownloaderInfo downloaderInfo, int type) {
        if (shouldIgnoreDownloadEvent(type)) return;
        mDownloadAudioTips.stopDownloadApkTips();

        // Posts the install to the UI thread, where startActivity and finish are run.
        runOnUiThread(() -> {
            installApk(this, false);
        });
    }

    @Override
    public void onError(int taskId, int errCode, DownloaderInfo downloaderInfo, int type) {
        if (shouldIgnoreDownloadEvent(type)) return;
        mVTBRSDKManager.stopAllAudio();
        mDownloadAudioTips.stopDownloadApkTips();
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_UPDATE_DOWNLOADFAILED);

        // Waits one second on a new thread, then checks again from that thread; the new check
        // counts against retryCount.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                checkApkUpdate();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void onUnzipStart(int taskId, DownloaderInfo downloaderInfo, int type) {

    }

    @Override
    public void onUnzipComplete(int taskId, DownloaderInfo downloaderInfo, int type) {

    }

    @Override
    public void onUnzipError(int taskId, String path, DownloaderInfo downloaderInfo, int type) {

    }

}
