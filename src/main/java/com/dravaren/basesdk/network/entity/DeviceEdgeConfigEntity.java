package com.dravaren.basesdk.network.entity;

/**
 * Edge configuration of the device (device/edgeconfig).
 */
public class DeviceEdgeConfigEntity {
    /**
     * URL of the reading-record page, shown as a QR code.
     */
    private String huibenUrl;

    public String getHuibenUrl() {
        return huibenUrl;
    }
}
