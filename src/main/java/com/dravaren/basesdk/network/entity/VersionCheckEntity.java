package com.dravaren.basesdk.network.entity;

/**
 * Answer of the version check (app/version/check).
 */
public class VersionCheckEntity {
    private boolean hasNewVersion;
    /**
     * APK of the newer version; set when hasNewVersion is true.
     */
    private String downloadUrl;

    public boolean isHasNewVersion() {
        return hasNewVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
