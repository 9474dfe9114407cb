/*
 * Single entry point for network calls. One lazily created instance owns one ClientService and one
 * BrsService and forwards each public method to the matching one: client API calls go to
 * ClientService and image recognition goes to BrsService. Both read login state from
 * LoginInfoStore, so loginRx has to succeed before token-dependent calls are useful. cancelAll
 * reaches both clients.
 */
package com.dravaren.basesdk.network;

import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;
import com.dravaren.basesdk.network.entity.DeviceParamsEntity;
import com.dravaren.basesdk.network.entity.LoginEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.basesdk.network.entity.VersionCheckEntity;

import io.reactivex.Observable;

import java.util.HashMap;

public class VTNetworkProxy {

  private static final String TAG = "VTNetworkProxy";

  private ClientService mClientService;
  private BrsService mBrsService;

  /**
   * The holder class is loaded only on the first instance() call, and JVM class initialisation
   * builds the proxy once even when callers arrive concurrently.
   */
  private static class SingletonHolder {
    private static final VTNetworkProxy sInstance = new VTNetworkProxy();
  }

  /**
   * Creating the services loads their classes, which fixes both base URLs from VTUrlConfig at this
   * moment.
   */
  private VTNetworkProxy() {
    mClientService = new ClientService();
    mBrsService = new BrsService();
  }

  public static VTNetworkProxy instance() {
    return SingletonHolder.sInstance;
  }

  /**
   * Blocks until the synchronous login finishes and uses the credentials saved by the last loginRx
   * call.
   */
  public String reLogin() {
    return mClientService.reLogin();
  }

  /** 获取绘本端侧配置 */
  public void getDeviceEdgeConfig() {
    // The result is not returned; on success it shows up later in LoginInfoStore.getHuibenUrl.
    mClientService.getDeviceEdgeConfig();
  }

  /**
   * 授权登录
   *
   * @return LoginEntity
   */
  public Observable<BaseEntity<LoginEntity>> loginRx(
      String license, String appCode, String appVersion, String sdkVersion) {
    return mClientService.loginRx(license, appCode, appVersion, sdkVersion);
  }

  /**
   * 获取设备参数
   *
   * @return DeviceParamsEntity
   */
  @Deprecated
  public Observable<DeviceParamsEntity> getDeviceParamsRx() {
    return mClientService.getDeviceParamsRx();
  }

  /**
   * 获取设备配置参数
   *
   * @return BaseEntity<DeviceConfigEntity>
   */
  public Observable<BaseEntity<DeviceConfigEntity>> getDeviceConfigParams() {
    return mClientService.getDeviceConfigParams();
  }

  /**
   * brs 图像识别
   *
   * @return BaseEntity<RecognizeEntity>
   */
  public Observable<BaseEntity<RecognizeEntity>> recognizeImageRx(
      HashMap<String, String> params, byte[] image) {
    return mBrsService.recognizeRx(params, image);
  }

  /**
   * 获取书籍信息
   *
   * @return BaseEntity<BookInfoEntity>
   */
  public Observable<BaseEntity<BookInfoEntity>> getBookInfoRx(String pageOcrId) {
    return mClientService.getBookInfoRx(pageOcrId);
  }

  /**
   * 获取版本信息检查
   *
   * @return BaseEntity<VersionCheckEntity>
   */
  public Observable<BaseEntity<VersionCheckEntity>> appVerCheck(String appVer) {
    return mClientService.appVerCheck(appVer);
  }

  /**
   * 根据授权信息获取license
   *
   * @return BaseEntity<String>
   */
  public Observable<BaseEntity<String>> getLicense(String token, String appCode, String deviceId) {
    // Takes its token as an argument instead of using the stored one.
    return mClientService.getLicense(token, appCode, deviceId);
  }

  /**
   * 上报书籍阅读记录
   *
   * @return BaseEntity<Object>
   */
  public Observable<BaseEntity<Object>> uploadReadRecord(String jsonBook) {
    return mClientService.uploadReadRecord(jsonBook);
  }

  /**
   * 用户反馈
   *
   * @return BaseEntity<Object>
   */
  public Observable<BaseEntity<Object>> userFeedback(
      String deviceType,
      String userDeviceId,
      int feedBackType,
      byte[] image,
      String content) {
    return mClientService.userFeedBack(deviceType, userDeviceId, feedBackType, image, content);
  }

  /** 启动登出接口 */
  void logout() {
    mClientService.logout();
  }

  /**
   * Both clients cancel only queued calls; running calls finish or time out on their own.
   */
  public void cancelAll() {
    mClientService.cancelAll();
    mBrsService.cancelAll();
  }
}
