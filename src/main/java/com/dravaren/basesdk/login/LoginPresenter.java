/*
 * Runs license login in two network steps. First it derives the license and app code through the
 * native generator and logs in with them, storing the returned token, open id and finger-read
 * value. Then it fetches the device configuration. mInitFlag is set and onInitSuccess is called
 * only when the configuration arrives with code 0 and data. A later successful login with the flag
 * already set reports success at once without fetching again. Context and callback are kept in
 * fields so the nested observers can reach them.
 */
package com.dravaren.basesdk.login;

import android.content.Context;
import android.util.ArrayMap;

import com.dravaren.basesdk.api.InitializeCallback;
import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.login.info.LoginInfoStore;
import com.dravaren.basesdk.network.VTNetworkProxy;
import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;
import com.dravaren.basesdk.network.entity.LoginEntity;
import com.dravaren.basesdk.utils.DeviceUtils;
import com.dravaren.basesdk.utils.SharedPrefsUtils;

public class LoginPresenter implements ILoginPresenter {

  private static final String KEY_LICENSE = "license";
  private static final String KEY_APPCODE = "appCode";
  private static final String KEY_DEVICEID = "deviceId";
  private static final String SPLIT_STR = "&_split_&";
  private static final String TAG = LoginPresenter.class.getSimpleName();
  private static final String ERR_MSG_GENERATE_LOGIN_INFO = "generate login info error";
  private static final String ERR_MSG_GET_PARAMS = "get device params error";

  /**
   * Filled by generateLoginInfo and read back by the login request and its success handler, under
   * the KEY_ constants.
   */
  private ArrayMap<String, String> loginInfo = new ArrayMap<>();
  /**
   * Set only when getDeviceParams succeeds and never reset here, so it stays true for the life of
   * this presenter.
   */
  private boolean mInitFlag = false; // false没有授权认证成功
  private Context mContext;
  private InitializeCallback mCallback;

  @Override
  public void authLicense(Context context, String licenseKey, InitializeCallback callback) {
    // Stored so getDeviceParams, which runs later from the login observer, uses this call's
    // context and callback. A second authLicense replaces them.
    mContext = context;
    mCallback = callback;
    // 生成登录信息
    if (!generateLoginInfo(context, licenseKey)) {
      LogUtils.e(TAG, ERR_MSG_GENERATE_LOGIN_INFO);
      if (null != callback) {
        callback.onInitFail(-1, ERR_MSG_GENERATE_LOGIN_INFO);
      }
    }

    // login network
    VTNetworkProxy
        .instance()
        .loginRx(
            loginInfo.get(KEY_LICENSE),
            loginInfo.get(KEY_APPCODE),
            DeviceUtils.getAPPLocalVersion(context),
            "2.1.0")
        .subscribe(new BaseObserver<LoginEntity>() {

          @Override
          protected void onSuccess(BaseEntity<LoginEntity> baseEntity, long delta) {
            // Keeps the session values in LoginInfoStore and persists the device id that the
            // license was generated for.
            LoginInfoStore.setToken(baseEntity.getData().getToken());
            LoginInfoStore.setOpenId(baseEntity.getData().getOpenId());
            LoginInfoStore.setFingerRead(baseEntity.getData().getFingerRead());
            SharedPrefsUtils.setDeviceID(mContext, loginInfo.get(KEY_DEVICEID));

            // If an earlier call already loaded the configuration, that is reused. Otherwise the
            // config request follows, and success is reported only from there.
            if (mInitFlag && mCallback != null) {
              mCallback.onInitSuccess();
            } else {
              getDeviceParams();
            }
          }

          @Override
          protected void onFailure(int code, String errMsg) {
            LogUtils.d(TAG, "authLicenseSync# errMsg=" + errMsg);
            // This uses the callback passed to this call rather than the field, so a later
            // authLicense does not redirect this failure.
            if (null != callback) {
              callback.onInitFail(code, errMsg);
            }
          }
        });
  }

  /**
   * get device params.
   */
  private void getDeviceParams() {
    VTNetworkProxy.instance().getDeviceConfigParams()
        .subscribe(new BaseObserver<DeviceConfigEntity>() {

          @Override
          protected void onSuccess(BaseEntity<DeviceConfigEntity> baseEntity, long delta) {
            // A delivered response still fails with -2 unless its code is 0 and it carries data.
            if (baseEntity.getCode() == 0 && baseEntity.getData() != null) {
              DeviceConfig.setConfig(baseEntity.getData());
              // 获取Edge服务配置
              VTNetworkProxy.instance().getDeviceEdgeConfig();
              mInitFlag = true;
              if (mCallback != null) {
                mCallback.onInitSuccess();
              }
            } else {
              if (mCallback != null) {
                mCallback.onInitFail(-2, ERR_MSG_GET_PARAMS);
              }
            }
          }

          @Override
          protected void onFailure(int code, String errMsg) {
            if (null != mCallback) {
              mCallback.onInitFail(code, errMsg);
            }
          }
        });
  }

  @Override
  public boolean getInitFlag() {
    return mInitFlag;
  }

  @Override
  public void exit() {

  }

  /**
   * generate login information.
   */
  private boolean generateLoginInfo(Context context, String licenseKey) {
    String deviceId = DeviceUtils.getDeviceId(context);
    String modelName = DeviceUtils.getDeviceBrand();
    // The device brand is passed as the device name argument.
    String deviceStr = LicenseGenerator.getInstance().generateLicense(licenseKey, deviceId, modelName);
    // split takes a regex, so the pipe is escaped. The first two parts become the license and app
    // code; for example, L1|A7 gives license L1 and app code A7. A result without a pipe throws
    // ArrayIndexOutOfBoundsException.
    String[] strings = deviceStr.split("\\|");
    loginInfo.put(KEY_LICENSE, strings[0]);
    loginInfo.put(KEY_APPCODE, strings[1]);
    loginInfo.put(KEY_DEVICEID, deviceId);
    return true;
  }
}
