package com.dravaren.basesdk;

import android.content.Context;
import android.util.Log;

import com.dravaren.basesdk.api.FeedbackCallback;
import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.dravaren.basesdk.api.VersionCheckCallback;
import com.dravaren.basesdk.network.VTNetworkProxy;
import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.VersionCheckEntity;
import com.dravaren.basesdk.utils.DeviceUtils;

import java.util.Map;

/**
 * Base SDK calls beside recognition: licence by QR code, version check, feedback and usage events.
 * Every callback arrives on the main thread.
 */
public class VTBaseSDKManagerExt {
    private static final String TAG = "VTBaseSDKManagerExt";

    /**
     * feedBackType of a feedback that is a camera photo.
     */
    private static final int FEEDBACK_TYPE_IMAGE = 1;

    private Context mContext;

    private VTBaseSDKManagerExt() {
    }

    public static VTBaseSDKManagerExt getInstance() {
        return SingletonHolder.sInstance;
    }

    public void initialize(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Asks the licence server for the licence of a scanned QR code, sent with this device's id and
     * its UdidType as the machine type. Success hands on the licence text.
     */
    public void getLicense(String qrcode, QRCodeAuthCallback callback) {
        String deviceId = DeviceUtils.getDeviceId(mContext);
        String deviceType = VTBaseConfigure.getUdidType().name();
        VTNetworkProxy.instance().getLicense(qrcode, deviceId, deviceType)
                .subscribe(new BaseObserver<String>() {
                    @Override
                    protected void onSuccess(BaseEntity<String> value, long costMills) {
                        if (callback != null) {
                            callback.onQRCodeAuthSuccess(value.getData());
                        }
                    }

                    @Override
                    protected void onFailure(int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onQRCodeAuthFail(errorCode, errorMsg);
                        }
                    }
                });
    }

    public void appVerCheck(String appVersion, VersionCheckCallback callback) {
        VTNetworkProxy.instance().appVerCheck(appVersion)
                .subscribe(new BaseObserver<VersionCheckEntity>() {
                    @Override
                    protected void onSuccess(BaseEntity<VersionCheckEntity> value, long costMills) {
                        if (callback != null) {
                            callback.onVerCheckSuccess(value.getData());
                        }
                    }

                    @Override
                    protected void onFailure(int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onVerCheckFail(errorCode, errorMsg);
                        }
                    }
                });
    }

    /**
     * Uploads a JPEG photo as the user's feedback, with this device's brand and id.
     */
    public void userFeedback(byte[] jpeg, FeedbackCallback callback) {
        VTNetworkProxy.instance().userFeedback(DeviceUtils.getDeviceBrand(),
                DeviceUtils.getDeviceId(mContext), FEEDBACK_TYPE_IMAGE, jpeg, "")
                .subscribe(new BaseObserver<Object>() {
                    @Override
                    protected void onSuccess(BaseEntity<Object> value, long costMills) {
                        if (callback != null) {
                            callback.onFeedbackSuccess();
                        }
                    }

                    @Override
                    protected void onFailure(int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onFeedbackFail(errorCode, errorMsg);
                        }
                    }
                });
    }

    /**
     * Plain stand-in for the maker's usage analytics service, which is not part of this project:
     * the event is only logged, to Logcat directly, since LogUtils here is silent.
     */
    public void recordMotionEvent(String eventId, Map<String, String> extras) {
        Log.i(TAG, "event=" + eventId + ", extras=" + extras);
    }

    private static class SingletonHolder {
        private static final VTBaseSDKManagerExt sInstance = new VTBaseSDKManagerExt();
    }
}
