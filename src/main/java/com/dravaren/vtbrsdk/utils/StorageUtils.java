package com.dravaren.vtbrsdk.utils;

import java.io.File;

/**
 * Storage helpers.
 */
public class StorageUtils {

    /**
     * @return the bytes free for this app on the volume that holds path; a path not yet created
     * is measured at its nearest existing parent
     */
    public static long getUsableSpace(String path) {
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getUsableSpace();
    }
}
