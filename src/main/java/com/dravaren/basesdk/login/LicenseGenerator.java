/*
 * Singleton wrapper around a native routine that turns a license key, device id and device name
 * into one string. LoginPresenter splits that string on | into a license and an app code.
 */
package com.dravaren.basesdk.login;

public class LicenseGenerator {
  /**
   * 私有构造函数
   */
  private LicenseGenerator() {

  }

  /**
   * 实例化对象
   *
   * @return LicenseGenerator
   */
  public static LicenseGenerator getInstance() {
    return LicenseGenerator.SingletonHolder.sInstance;
  }

  public static class SingletonHolder {
    private static final LicenseGenerator sInstance = new LicenseGenerator();
  }

  static {
    // Runs once when the class initializes; if the library cannot be loaded, the class fails to
    // initialize and getInstance throws.
    System.loadLibrary("license");
  }

  native private String nGenerateLicense(String inputKey,
                                         String deviceId,
                                         String deviceName);

  String generateLicense(String inputKey,
                         String deviceId,
                         String deviceName) {
    return nGenerateLicense(inputKey, deviceId, deviceName);
  }
}
