package com.dravaren.vtbrsdk;

import com.dravaren.basesdk.VTBaseConfigure;
import com.dravaren.basesdk.common.UdidType;
import com.dravaren.vtbrsdk.utils.PathUtils;

/**
 * sdk configure interface
 */
public class VTBRConfigure {

    /**
     * set udid type value
     * @param type udid type
     * @see com.dravaren.basesdk.common.UdidType
     */
    public static void setUdidType(UdidType type) {
        // This is passed straight to the base configuration, so it should be set before init to
        // take effect for the session.
        VTBaseConfigure.setUdidType(type);
    }

    /**
     * if you want to use external path, please customize here.
     * @param path file path
     */
    public static void customizeAppFilesPath(String path) {
        // This changes where PathUtils places files, including the download directory that init
        // clears.
        PathUtils.customizeAppFilesPath(path);
    }

    /**
     * customize deviceId
     * @param deviceID device id
     */
    public static void customizeDeviceID(String deviceID) {
        VTBaseConfigure.customizeDeviceID(deviceID);
    }

    /**
     * customize device brand.
     * @param deviceBrand device brand
     */
    public static void customizeDeviceBrand(String deviceBrand) {
        VTBaseConfigure.customizeDeviceBrand(deviceBrand);
    }

    /**
     * check finger detect is enable
     * @return true if enable else false
     */
    public static boolean isFingerDdEnable(){
        // The finger detect flag is read and written through the base configuration, not stored in
        // this class.
        return VTBaseConfigure.isFingerDdEnable();
    }

    /**
     * enable finger detect
     * @param fingerDdEnable set true to enable finger detect
     */
    public static void setFingerDdEnable(boolean fingerDdEnable){
        VTBaseConfigure.setFingerDdEnable(fingerDdEnable);
    }
}
