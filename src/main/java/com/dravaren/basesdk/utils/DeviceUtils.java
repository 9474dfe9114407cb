package com.dravaren.basesdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dravaren.basesdk.VTBaseConfigure;
import com.dravaren.basesdk.common.UdidType;
import com.dravaren.basesdk.common.utils.LogUtils;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Device identity as sent to the servers; VTBaseConfigure's customised values win.
 */
public class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    /**
     * @return the app's versionName, or "" if it cannot be read
     */
    public static String getAPPLocalVersion(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, e.getMessage());
            return "";
        }
    }

    /**
     * The customised id if set; else, per VTBaseConfigure's UdidType, the wlan0 MAC address
     * (upper-case, colon-separated) or ANDROID_ID. A device without wlan0 uses ANDROID_ID.
     */
    public static String getDeviceId(Context context) {
        String customId = VTBaseConfigure.getCustomDeviceID();
        if (!TextUtils.isEmpty(customId)) {
            return customId;
        }
        if (VTBaseConfigure.getUdidType() == UdidType.MAC_ADDRESS) {
            String mac = getMacAddress();
            if (mac != null) {
                return mac;
            }
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * The customised brand if set, else Build.BRAND.
     */
    public static String getDeviceBrand() {
        String customBrand = VTBaseConfigure.getCustomDeviceBrand();
        return TextUtils.isEmpty(customBrand) ? Build.BRAND : customBrand;
    }

    private static String getMacAddress() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            if (address == null || address.length == 0) {
                return null;
            }
            StringBuilder mac = new StringBuilder();
            for (byte b : address) {
                if (mac.length() > 0) {
                    mac.append(':');
                }
                mac.append(String.format("%02X", b & 0xff));
            }
            return mac.toString();
        } catch (SocketException e) {
            LogUtils.e(TAG, e.getMessage());
            return null;
        }
    }
}
