/*
 * Wraps the client API: license login, re-login, device configuration, version check, book info,
 * reading records, feedback and logout. loginRx saves the license, app code and versions so that
 * reLogin can later repeat the same login synchronously and refresh the token and open id in
 * LoginInfoStore. Most other calls read the stored token, and sometimes the open id, when they are
 * built. Calls that return an Observable go through the inherited observe. getDeviceEdgeConfig and
 * logout instead enqueue callbacks that only store or log the result.
 */
package com.dravaren.basesdk.network;

import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.login.info.LoginInfoStore;
import com.dravaren.basesdk.network.base.ObjectLoader;
import com.dravaren.basesdk.network.cookie.LoginCookieJar;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;
import com.dravaren.basesdk.network.entity.DeviceEdgeConfigEntity;
import com.dravaren.basesdk.network.entity.DeviceParamsEntity;
import com.dravaren.basesdk.network.entity.LoginEntity;
import com.dravaren.basesdk.network.entity.VersionCheckEntity;
import com.dravaren.basesdk.network.service.IClientService;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** client网络请求 */
class ClientService extends ObjectLoader {

  private static final String TAG = "ClientService";

  private static final String BASE_URL = VTUrlConfig.getClientUrl();

  /**
   * Empty until loginRx runs, and mAppVersion and mSdkVersion stay null until then, so reLogin
   * before loginRx sends these defaults.
   */
  private String mLicense = "";
  private String mAppCode = "";
  private String mAppVersion;
  private String mSdkVersion;

  /**
   * Must stay above mRetrofit, and mRetrofit above mClientService, because field initializers run
   * top to bottom and each reads the one before it.
   */
  private OkHttpClient mOkHttpClient =
      new OkHttpClient.Builder()
          .callTimeout(15, TimeUnit.SECONDS)
          .retryOnConnectionFailure(true)
          .cookieJar(new LoginCookieJar())
          .build();

  private Retrofit mRetrofit =
      new Retrofit.Builder()
          .baseUrl(BASE_URL)
          .client(mOkHttpClient)
          .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
          .addConverterFactory(GsonConverterFactory.create())
          .build();

  private IClientService mClientService = mRetrofit.create(IClientService.class);

  /**
   * 重新获取token
   *
   * @return token
   */
  String reLogin() {
    // Runs synchronously on the calling thread and returns only after a response, an IOException,
    // or the 15-second call timeout.
    Call<BaseEntity<LoginEntity>> call =
        mClientService.authLicenseSync(mLicense, mAppCode, mAppVersion, mSdkVersion);
    Response<BaseEntity<LoginEntity>> response = null;
    try {
      response = call.execute();
    } catch (IOException e) {
      e.printStackTrace();
      LogUtils.e(TAG, e.getMessage());
    }

    // After an IOException the response is still null, so the stored token and open id stay as
    // they were.
    if (response != null) {
      handleLoginResponse(response);
    }

    // Returns whatever token is stored: the new one on success, otherwise the previous token or an
    // empty string.
    return LoginInfoStore.getToken();
  }

  private void handleLoginResponse(Response<BaseEntity<LoginEntity>> response) {
    // Non-200 HTTP codes are ignored without logging; only a 200 with business code 0 updates the
    // token and open id.
    if (response.code() == 200) {
      BaseEntity entity = response.body();
      // 响应体为空
      if (entity == null) {
        LogUtils.e(TAG, "body is null");
        return;
      }
      if (entity.getCode() == 0) {
        // 保存token
        LoginInfoStore.setToken(((LoginEntity) entity.getData()).getToken());
        LoginInfoStore.setOpenId(((LoginEntity) entity.getData()).getOpenId());
      } else {
        LogUtils.e(TAG, "code=" + entity.getCode() + ", msg=" + entity.getMsg());
      }
    }
  }

  /** 获取绘本端侧配置 */
  void getDeviceEdgeConfig() {
    LogUtils.d(TAG, "");
    mClientService
        .getDeviceEdgeConfig(LoginInfoStore.getToken(), LoginInfoStore.getOpenId())
        .enqueue(
            new Callback<BaseEntity<DeviceEdgeConfigEntity>>() {
              @Override
              public void onResponse(
                  Call<BaseEntity<DeviceEdgeConfigEntity>> call,
                  Response<BaseEntity<DeviceEdgeConfigEntity>> response) {
                // Only a 200 with code 0 and non-null data updates huibenUrl; every other outcome
                // leaves the previous value in place.
                if (response.code() == 200) {
                  BaseEntity<DeviceEdgeConfigEntity> entity = response.body();
                  if (entity == null) {
                    return;
                  }
                  if (entity.getCode() == 0 && entity.getData() != null) {
                    LoginInfoStore.setHuibenUrl(entity.getData().getHuibenUrl());
                  }
                }
              }

              @Override
              public void onFailure(
                  Call<BaseEntity<DeviceEdgeConfigEntity>> call, Throwable error) {
                LogUtils.d(
                    ClientService.TAG, "#getDeviceEdgeConfig occur exception: " + error.toString());
              }
            });
  }

  /** 启动登出接口 */
  void logout() {
    // The token is read when logout is called, and nothing here clears the stored token, whatever
    // the response.
    Call<BaseEntity> logout = mClientService.logout(LoginInfoStore.getToken());
    logout.enqueue(
        new Callback<BaseEntity>() {
          @Override
          public void onResponse(Call<BaseEntity> call, Response<BaseEntity> response) {
            LogUtils.d(ClientService.TAG, "" + response.body());
          }

          @Override
          public void onFailure(Call<BaseEntity> call, Throwable error) {
            LogUtils.d(ClientService.TAG, "occur exception: " + error.toString());
          }
        });
  }

  void cancelAll() {
    LogUtils.d(TAG, "");
    if (mOkHttpClient == null) {
      return;
    }

    // Only queued calls are cancelled; calls already running continue until they finish or time
    // out.
    for (okhttp3.Call call : mOkHttpClient.dispatcher().queuedCalls()) {
      call.cancel();
    }
  }

  /**
   * 授权登录接口
   *
   * @param license license
   * @param appCode appCode
   * @param appVersion appVersion
   * @param sdkVersion sdkVersion
   */
  Observable<BaseEntity<LoginEntity>> loginRx(
      String license, String appCode, String appVersion, String sdkVersion) {
    // Saved before the request is sent, so reLogin reuses these values even if this login fails.
    mLicense = license;
    mAppCode = appCode;
    mAppVersion = appVersion;
    mSdkVersion = sdkVersion;
    return observe(mClientService.authLicenseAsync(license, appCode, appVersion, sdkVersion));
  }

  /**
   * 获取设备参数
   *
   * @return DeviceParamsEntity
   */
  @Deprecated
  Observable<DeviceParamsEntity> getDeviceParamsRx() {
    return observe(mClientService.getDeviceParamsRx(LoginInfoStore.getToken()));
  }

  /**
   * 获取设备配置参数
   *
   * @return BaseEntity<DeviceConfigEntity>
   */
  Observable<BaseEntity<DeviceConfigEntity>> getDeviceConfigParams() {
    return observe(mClientService.getDeviceConfig(LoginInfoStore.getToken()));
  }

  /**
   * 获取版本信息检查
   *
   * @return BaseEntity<VersionCheckEntity>
   */
  Observable<BaseEntity<VersionCheckEntity>> appVerCheck(String appVer) {
    return observe(mClientService.appVerCheck(LoginInfoStore.getToken(), appVer));
  }

  /**
   * 根据授权信息获取license
   *
   * @return BaseEntity<String>
   */
  Observable<BaseEntity<String>> getLicense(String token, String appCode, String deviceId) {
    // Uses the token passed in, not the one stored in LoginInfoStore.
    return observe(mClientService.getLicense(token, appCode, deviceId));
  }

  /**
   * 调用此接口获取书籍元信息
   *
   * @return BaseEntity<BookInfoEntity>
   */
  Observable<BaseEntity<BookInfoEntity>> getBookInfoRx(String pageOcrId) {
    return observe(mClientService.getBookInfoRx(LoginInfoStore.getToken(), pageOcrId));
  }

  /**
   * 上报书籍阅读记录
   *
   * @return BaseEntity<Object>
   */
  Observable<BaseEntity<Object>> uploadReadRecord(String jsonBook) {
    // jsonBook is sent as-is as a UTF-8 JSON body; it is not parsed or checked here.
    RequestBody reqBody =
        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBook);
    return observe(mClientService.uploadReadRecord(LoginInfoStore.getToken(), reqBody));
  }

  /**
   * 用户反馈
   *
   * @return BaseEntity<Object>
   */
  Observable<BaseEntity<Object>> userFeedBack(
      String deviceType,
      String userDeviceId,
      int feedBackType,
      byte[] image,
      String content) {

    // Unlike the other calls, feedback sends no token; the body holds four text fields followed by
    // an image part.
    MultipartBody.Builder builder = new MultipartBody.Builder();
    builder.addFormDataPart("deviceType", deviceType);
    builder.addFormDataPart("userDeviceId", userDeviceId);
    // feedBackType is sent as decimal text, so 3 becomes "3".
    builder.addFormDataPart("feedBackType", "" + feedBackType);
    builder.addFormDataPart("content", content);

    String fileName = System.currentTimeMillis() + ".jpg";
    RequestBody imageBody = RequestBody.create(MediaType.parse("image/jpg"), image);
    builder.setType(MultipartBody.FORM).addFormDataPart("image", fileName, imageBody);
    MultipartBody multiPartBody = builder.build();

    return observe(mClientService.userFeedBack(multiPartBody));
  }
}
