package com.dravaren.basesdk.network.entity;

/**
 * Bare answer of the deprecated device-parameter call; nothing reads its content.
 */
public class DeviceParamsEntity {
}
