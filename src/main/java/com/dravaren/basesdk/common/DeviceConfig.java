/*
 * Gives static access to one device configuration: setConfig stores and prepares an entity, and
 * each getter walks into it for camera, preview, ROI, cloud and image parameters, falling back to
 * a default entity while none is set.
 */
package com.dravaren.basesdk.common;

import android.support.annotation.Nullable;

import com.dravaren.basesdk.network.entity.DeviceConfigEntity;

import java.util.List;

public class DeviceConfig {
    private static final String TAG = "DeviceConfig";

    public static final int DEVICE_ID_DEFAULT = 177;
    public static final int DEVICE_ID_NONE = 176;

    /**
     * Static and unsynchronized; null until setConfig receives a non-null entity.
     */
    private static DeviceConfigEntity config;

    private static DeviceConfigEntity getConfig(){
        // The default entity is not cached, so each getter call before setConfig builds a fresh
        // one.
        if(config == null){
            return new DeviceConfigEntity();
        }
        return config;
    }

    public static void setConfig(DeviceConfigEntity config) {
        // A null argument is ignored and keeps the previous configuration; setup runs right after
        // the entity is stored.
        if (config != null) {
            DeviceConfig.config = config;
            DeviceConfig.config.setup();
        }
    }

    public static int getCameraId(){
        return getConfig().getProjectParam().getCameraId();
    }

    public static boolean isSupportFinger(){
        return  getConfig().getProjectParam().isIsFinger();
    }

    public static int getPreviewWidth(){
        return getConfig().getProjectParam().getPreviewSize().getWidth();
    }
    public static int getPreviewHeight(){
        return getConfig().getProjectParam().getPreviewSize().getHeight();
    }

    public static int getRoiX(){
        return getConfig().getEdgeAlgParam().getRoi().getX();
    }

    public static int getRoiY(){
        return getConfig().getEdgeAlgParam().getRoi().getY();
    }


    public static int getRoiWidth(){
        return getConfig().getEdgeAlgParam().getRoi().getWidth();
    }
    public static int getRoiHeight(){
        return getConfig().getEdgeAlgParam().getRoi().getHeight();
    }

    public static String getCloudParams(){
        return getConfig().getCloudParam();
    }
    /**
     * Returns null when the list is null or empty. Example: entries with ids 3 and 5 give the id-5
     * parameters for type 5 and the id-3 parameters for type 7; with duplicate ids the first match
     * wins.
     */
    @Nullable
    public static String getImageParams(int type){
        List<DeviceConfigEntity.ImageConfigParam> iparamsList = getConfig().getImageConfigParam();
        String iparams = null;
        if(iparamsList != null && !iparamsList.isEmpty()) {
            // The entry whose id is the requested type, else the first entry.
            iparams = iparamsList.get(0).getParameters();
            for (DeviceConfigEntity.ImageConfigParam iparam : iparamsList) {
                if (iparam.getId() == type) {
                    iparams = iparam.getParameters();
                    break;
                }
            }
        }
        return iparams;
    }

}
