package com.dravaren.basesdk;

import android.content.Context;
import android.support.annotation.Nullable;

import com.dravaren.basesdk.api.BookInfoCallback;
import com.dravaren.basesdk.api.FingerDebugCallback;
import com.dravaren.basesdk.api.FingerDetectCallback;
import com.dravaren.basesdk.api.InitializeCallback;
import com.dravaren.basesdk.api.RecognizeCallback;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.logger.LoggerService;
import com.dravaren.basesdk.login.ILoginPresenter;
import com.dravaren.basesdk.login.LoginPresenter;
import com.dravaren.basesdk.login.info.LoginInfoStore;
import com.dravaren.basesdk.recognize.IRecognizePresenter;
import com.dravaren.basesdk.recognize.RecognizePresenterImpl;
import com.dravaren.basesdk.utils.SharedPrefsUtils;

/**
 * Entry of the base SDK: owns the login and recognize presenters and routes the calls of the
 * reading SDK to them.
 */
public class VTBaseSDKManager implements InitializeCallback {
    private static final String TAG = "VTBaseSDKManager";

    private Context mContext;
    private final ILoginPresenter mLoginPresenter = new LoginPresenter();
    private final IRecognizePresenter mRecognizePresenter = new RecognizePresenterImpl();
    private InitializeCallback mInitializeCallback;

    private VTBaseSDKManager() {
    }

    public static VTBaseSDKManager getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Keeps the application context and starts the logger service (crash handler).
     */
    public void attach(Context context) {
        mContext = context.getApplicationContext();
        LoggerService.getInstance().start(mContext);
        mRecognizePresenter.init();
    }

    public void detach() {
        mRecognizePresenter.exit();
        mLoginPresenter.exit();
        LoggerService.getInstance().stop();
    }

    /**
     * Authorises the licence key; LoginPresenter reports to this manager, which passes the result
     * on to callback.
     */
    public void initialize(String appKey, InitializeCallback callback) {
        mInitializeCallback = callback;
        mLoginPresenter.authLicense(mContext, appKey, this);
    }

    /**
     * Sets up the recognizer from the device configuration the login just fetched, before the
     * caller hears of the success.
     */
    @Override
    public void onInitSuccess() {
        mRecognizePresenter.setupParams();
        if (mInitializeCallback != null) {
            mInitializeCallback.onInitSuccess();
        }
    }

    @Override
    public void onInitFail(int code, String msg) {
        LogUtils.w(TAG, "init fail: code=" + code + ", msg=" + msg);
        if (mInitializeCallback != null) {
            mInitializeCallback.onInitFail(code, msg);
        }
    }

    public void setRecognizeCallback(RecognizeCallback callback) {
        mRecognizePresenter.setRecognizeCallback(callback);
    }

    public void setFingerDetectCallback(FingerDetectCallback callback) {
        mRecognizePresenter.setFingerDetectCallback(callback);
    }

    public void setFingerDebugCb(FingerDebugCallback callback) {
        mRecognizePresenter.setFingerDebugCb(callback);
    }

    /**
     * One NV21 camera frame at the DeviceConfig preview size; called on the camera thread.
     */
    public void recognizeFrame(byte[] frame) {
        mRecognizePresenter.recognizeFrame(frame);
    }

    public void reRecognize() {
        mRecognizePresenter.reRecognize();
    }

    public void setupBookId(int bookId) {
        mRecognizePresenter.setupBookId(bookId);
    }

    public void setupManualBookId(int bookId) {
        mRecognizePresenter.setupManualBookId(bookId);
    }

    public void getBookInfo(String securityId, BookInfoCallback callback) {
        mRecognizePresenter.getBookInfo(securityId, callback);
    }

    /**
     * @return the reading-record page URL from the device's edge configuration, null until it has
     * been fetched
     */
    @Nullable
    public String getReadRecordQRUrl() {
        return LoginInfoStore.getHuibenUrl();
    }

    /**
     * @return the device id of the last accepted login, null if none was
     */
    @Nullable
    public String getDeviceID() {
        if (mContext == null) {
            return null;
        }
        return SharedPrefsUtils.getDeviceID(mContext);
    }

    /**
     * @return the open id of the login, "" before any
     */
    public String getOpenID() {
        return LoginInfoStore.getOpenId();
    }

    private static class SingletonHolder {
        private static final VTBaseSDKManager sInstance = new VTBaseSDKManager();
    }
}
