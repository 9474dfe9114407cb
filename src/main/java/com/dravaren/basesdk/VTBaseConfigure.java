package com.dravaren.basesdk;

import com.dravaren.basesdk.common.UdidType;

/**
 * Process-wide settings of the base SDK; set them before the SDK is initialised.
 */
public class VTBaseConfigure {

    private static UdidType sUdidType = UdidType.MAC_ADDRESS;
    private static String sCustomDeviceID;
    private static String sCustomDeviceBrand;

    /**
     * Global finger-reading switch. Finger reading also needs the licence, device and book
     * switches (RecognizePresenterImpl.isSupportFinger), so it is on by default.
     */
    public static boolean fingerDdEnable = true;

    public static void setUdidType(UdidType type) {
        sUdidType = type;
    }

    public static UdidType getUdidType() {
        return sUdidType;
    }

    /**
     * A non-empty id replaces the one DeviceUtils reads from the device.
     */
    public static void customizeDeviceID(String deviceID) {
        sCustomDeviceID = deviceID;
    }

    public static String getCustomDeviceID() {
        return sCustomDeviceID;
    }

    /**
     * A non-empty brand replaces Build.BRAND.
     */
    public static void customizeDeviceBrand(String deviceBrand) {
        sCustomDeviceBrand = deviceBrand;
    }

    public static String getCustomDeviceBrand() {
        return sCustomDeviceBrand;
    }

    public static boolean isFingerDdEnable() {
        return fingerDdEnable;
    }

    public static void setFingerDdEnable(boolean enable) {
        fingerDdEnable = enable;
    }
}
