package com.dravaren.basesdk.common;

/**
 * Source of the device id used for licences and logins (see DeviceUtils.getDeviceId).
 */
public enum UdidType {
    /**
     * The MAC address of wlan0; falls back to ANDROID_ID when the device has none.
     */
    MAC_ADDRESS,
    /**
     * Settings.Secure.ANDROID_ID
     */
    ANDROID_ID
}
