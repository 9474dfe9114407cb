/*
 * Base of the reading screens. It owns the SDK manager and the audio tips, takes the SDK's
 * initialisation, recognition, download, audio-state and finger callbacks and the network state,
 * and passes results on to the preview page (IMainActivityListener) and to the Unity face
 * (changeUI). Start-up: onCreate builds everything and registers the callbacks, then posts the
 * licence step, so subclass fields built after super.onCreate exist when it runs. Without app
 * authorisation the licence step opens QRCodeScanActivity instead; otherwise it initialises the
 * SDK with the stored licence, and init success calls startApp (a failed init is run again when
 * the network comes back). Recognition begins when the welcome voice that startApp plays has
 * completed.
 */
package com.solvevex.huiben.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dravaren.basesdk.network.base.HttpErrCode;
import com.dravaren.basesdk.recognize.RecognizeCode;
import com.dravaren.basesdk.recognize.alg.Point2f;
import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IFingerDetectListener;
import com.dravaren.vtbrsdk.listener.IInitializeListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.solvevex.huiben.audiotips.AppAudioTips;
import com.solvevex.huiben.audiotips.BookPredictTips;
import com.solvevex.huiben.audiotips.DownloadAudioTips;
import com.solvevex.huiben.audiotips.RecognizeAudioTips;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.listener.IMainActivityListener;
import com.solvevex.huiben.listener.LeftMenuListener;
import com.solvevex.huiben.utils.LogUtils;
import com.solvevex.huiben.utils.NetworkMonitor;
import com.solvevex.huiben.utils.ProtectEyeModuleUtils;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.utils.WeakNetwork;

public abstract class BRBaseActivity extends BaseActivity implements IInitializeListener, IRecognizeListener,
        IDownloadListener, IAudioStateListener, IFingerDetectListener, NetworkMonitor.INetworkStateCallback,
        LeftMenuListener {

    private static final String TAG = BRBaseActivity.class.getSimpleName();

    /**
     * changeUI / notifyUIChange values: type -2 is a state, with index 1 idle and 3 reading
     * (2, interrupted, is used by VTBRU3dActivity); type -3 is the download progress in index.
     */
    private static final int UI_TYPE_STATE = -2;
    private static final int UI_TYPE_DOWNLOAD = -3;
    private static final int UI_STATE_IDLE = 1;
    private static final int UI_STATE_READING = 3;

    protected VTBRSDKManager mVTBRSDKManager;
    /**
     * Set by BRMainU3dActivity once its first startApp has run; not the init result.
     */
    protected boolean mInitFlag = false;
    protected int mCurBookId = -1;
    protected int mCurPageId = -1;
    protected RecognizeAudioTips mRecognizeAudioTips;
    protected DownloadAudioTips mDownloadAudioTips;
    protected AppAudioTips mAppAudioTips;
    protected NetworkMonitor mNetMonitor;

    private BookPredictTips mBookPredictTips;
    private WeakNetwork mWeakNetwork;
    private IMainActivityListener mActivityListener;
    private Handler mHandler;
    /**
     * True once the SDK reported init success.
     */
    private boolean mInitSuccess = false;
    /**
     * True after an init failure, so that a regained network runs licence setup again.
     */
    private boolean mInitFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVTBRSDKManager = new VTBRSDKManager(this);
        mVTBRSDKManager.init();

        // Tips are handlers, so they are built here on the main thread, before any callback.
        mRecognizeAudioTips = new RecognizeAudioTips();
        mDownloadAudioTips = new DownloadAudioTips();
        mAppAudioTips = new AppAudioTips();
        mBookPredictTips = new BookPredictTips();
        mWeakNetwork = new WeakNetwork(this);

        mVTBRSDKManager.setRecognizeListener(this);
        mVTBRSDKManager.setDownloadListener(this);
        mVTBRSDKManager.setAudioStateListener(this);
        mVTBRSDKManager.setFingerDetectListener(this);

        // Network states arrive posted to the main thread, so after the subclasses' onCreate.
        mNetMonitor = new NetworkMonitor(this);
        mNetMonitor.registerNetMonitor(this);

        // Posted: subclasses build the fields that startApp and the licence check use only after
        // super.onCreate returns.
        mHandler = new Handler();
        mHandler.post(this::setupLicense);
    }

    /**
     * Without app authorisation the QR-code scan screen gets the licence and comes back here;
     * otherwise the SDK is initialised with the stored licence.
     */
    private void setupLicense() {
        if (!SharedPrefsUtil.getAppAuthFlag(this)) {
            LogUtils.w(TAG, "app not authorised, scan the licence QR code");
            startActivity(new Intent(this, QRCodeScanActivity.class));
            finish();
            return;
        }
        initializeLicense(SharedPrefsUtil.getLicense(this));
    }

    protected void initializeLicense(String key) {
        mVTBRSDKManager.initialize(key, this);
    }

    protected abstract void startApp();

    /**
     * Shows a state on the Unity face.
     *
     * @param index the state, or the progress percent when type is -3
     * @param type  -2 state, -3 download progress
     */
    protected abstract void changeUI(int index, int type);

    protected boolean isInitSuccess() {
        return mInitSuccess;
    }

    public VTBRSDKManager getVTBRSDKManager() {
        return mVTBRSDKManager;
    }

    public void setActivityListener(IMainActivityListener listener) {
        mActivityListener = listener;
    }

    public void pauseAllAudio() {
        mVTBRSDKManager.pauseAllAudio();
    }

    public void resumeAllAudio() {
        mVTBRSDKManager.resumeAllAudio();
    }

    /**
     * Passes a state to both the Unity face and the preview page, on the main thread.
     */
    private void updateUI(int index, int type) {
        runOnUiThread(() -> {
            changeUI(index, type);
            if (mActivityListener != null) {
                mActivityListener.notifyUIChange(index, type);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is free while another screen is in front; the subclasses reopen it on resume.
        mVTBRSDKManager.closeCamera();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mNetMonitor.unregisterNetMonitor();
        mRecognizeAudioTips.removeCallbacksAndMessages(null);
        mDownloadAudioTips.removeCallbacksAndMessages(null);
        mAppAudioTips.removeCallbacksAndMessages(null);
        mBookPredictTips.removeCallbacksAndMessages(null);
        mVTBRSDKManager.exit();
        super.onDestroy();
    }

    //初始化回调
    @Override
    public void onInitSuccess() {
        LogUtils.i(TAG, "init success");
        mInitSuccess = true;
        startApp();
    }

    @Override
    public void onInitFail(int code, String msg) {
        LogUtils.e(TAG, "init fail, code=" + code + ", msg=" + msg);
        mInitFailed = true;
        mRecognizeAudioTips.netErrorTips(code, msg);
    }

    //识别回调
    @Override
    public boolean onRecognizeSuccess(VTBRBookDataModel data) {
        mWeakNetwork.checkWeakNetwork(data.elapsedTime);
        // An unstable result carries no book.
        if (data.bookId == -1) {
            return false;
        }
        if (data.bookId != mCurBookId) {
            mRecognizeAudioTips.stopShowCoverTips();
        }
        mCurBookId = data.bookId;
        mCurPageId = data.pageId;
        if (mActivityListener != null) {
            mActivityListener.notifyRecognizeResult(data);
        }
        return false;
    }

    @Override
    public void onRecognizeFail(int code, String msg) {
        // A book prediction carries the predicted category in msg.
        if (code == RecognizeCode.BOOK_PREDICT) {
            mBookPredictTips.actionBookPredict(msg);
            return;
        }
        // Only transport errors get a tip here: a page that is not recognised also fails, with
        // the server's code, on every upload.
        if (HttpErrCode.isHttpErr(code)) {
            mRecognizeAudioTips.netErrorTips(code, msg);
        }
    }

    @Override
    public boolean onGetBookInfoSuccess(int bookId, boolean bookIsChange) {
        return false;
    }

    @Override
    public void onGetBookInfoFail(int code, String msg) {
        mRecognizeAudioTips.netErrorTips(code, msg);
    }

    //下载回调, on the download threads
    @Override
    public void onDownloadPrepare(int id, boolean isForeground) {

    }

    @Override
    public void onDownloadStart(int id, boolean isForeground) {
        mDownloadAudioTips.startDownloadResTips(isForeground);
        if (isForeground) {
            updateUI(0, UI_TYPE_DOWNLOAD);
        }
    }

    @Override
    public void onDownloading(int progress, int id, boolean isForeground) {
        mDownloadAudioTips.updateDownloadResState(isForeground);
        if (isForeground) {
            updateUI(progress, UI_TYPE_DOWNLOAD);
        }
    }

    @Override
    public void onDownloadEnd(int id, boolean isForeground) {
        mDownloadAudioTips.stopDownloadResTips();
    }

    @Override
    public void onDownloadFail(int id, boolean isForeground) {
        mDownloadAudioTips.stopDownloadResTips();
    }

    @Override
    public void onUnzipStart(int id, boolean isForeground) {

    }

    @Override
    public void onUnzipComplete(int id, boolean isForeground) {
        // The pack of the book being read is ready: recognise its page again to play it.
        if (isForeground) {
            mVTBRSDKManager.reRecognize();
        }
    }

    @Override
    public void onUnzipError(int id, String err, boolean isForeground) {
        LogUtils.e(TAG, "unzip error, id=" + id + ", err=" + err);
    }

    //音频状态回调, on the main thread
    @Override
    public void onAudioStart(int type, int id) {
        if (type == VTAudioCtrl.TYPE_PAGE_READING_AUDIO) {
            mRecognizeAudioTips.stopPageTurnTips();
            updateUI(UI_STATE_READING, UI_TYPE_STATE);
        }
    }

    @Override
    public void onAudioComplete(int type, int id) {
        if (type == VTAudioCtrl.TYPE_SYS_AUDIO && id == SysAudioConstant.WELCOME_AUDIO_ID) {
            // Welcome done: look for a book.
            mRecognizeAudioTips.startShowCoverTips();
            mVTBRSDKManager.startRecognize();
        } else if (type == VTAudioCtrl.TYPE_PAGE_READING_AUDIO) {
            mRecognizeAudioTips.startPageTurnTips();
            updateUI(UI_STATE_IDLE, UI_TYPE_STATE);
            if (mActivityListener != null) {
                mActivityListener.notifyResetPlayCtrl();
            }
        }
    }

    //指尖回调
    @Override
    public boolean onFingerDetectSuccess(Point2f[] fingerCns, Point2f[] pageCoord, int[] ids, String[] labels) {
        return false;
    }

    @Override
    public void onFingerDetectFail(int code, String msg) {

    }

    //网络状态
    @Override
    public void onAvailable() {
        mAppAudioTips.stopNetDisconnectTips();
        if (mInitFailed) {
            mInitFailed = false;
            initializeLicense(SharedPrefsUtil.getLicense(this));
        }
    }

    @Override
    public void onDisconnect() {
        // Before init has succeeded the app has not started yet.
        if (mInitSuccess) {
            mAppAudioTips.startNetDisconnectTips();
        } else {
            mAppAudioTips.startNoNetTips();
        }
    }

    //护眼模式
    @Override
    public void openProtectEyeMode() {
        ProtectEyeModuleUtils.getInstance().switchDark(this);
    }

    @Override
    public void closeProtectEyeMode() {
        ProtectEyeModuleUtils.getInstance().closeOpenEyeMode(this);
    }
}
