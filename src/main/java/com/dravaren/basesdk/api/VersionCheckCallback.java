package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.VersionCheckEntity;

/**
 * Callback for a version check; success hands back the parsed latest-version entity.
 */
public interface VersionCheckCallback {
    /**
     * Version detection is successful, the latest version information is returned
     * @param versionCheckEntity the latest version information
     */
    void onVerCheckSuccess(VersionCheckEntity versionCheckEntity);

    /**
     * Version detection failed
     *
     * @param errorCode errorCode
     * @param reason description
     */
    void onVerCheckFail(int errorCode, String reason);

}
