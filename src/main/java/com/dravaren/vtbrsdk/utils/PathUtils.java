package com.dravaren.vtbrsdk.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;

/**
 * Where the SDK keeps its files:
 * <pre>
 * appFilesDir                      customised path, or (external) files dir + "/vtbr"
 *   download/                      downloaded zips (bookId.zip) and update.apk
 *   [bookId]/                      a book's unzipped audio pack
 *     audio_config.json            BookAudioBean
 *     finger_config.json           FingerAudioBean
 *     unzip.txt                    marks a complete unzip
 * </pre>
 */
public class PathUtils {
    private static final String APP_FILES_DIR = "vtbr";
    private static final String DOWNLOAD_DIR = "download";
    private static final String BOOK_AUDIO_CONFIG = "audio_config.json";
    private static final String FINGER_AUDIO_CONFIG = "finger_config.json";

    @Nullable
    private static String sCustomAppFilesPath;

    /**
     * Replaces the whole app files dir; null or empty goes back to the default.
     */
    public static void customizeAppFilesPath(String path) {
        sCustomAppFilesPath = path;
    }

    /**
     * @return the app files dir, null without a context unless customised
     */
    @Nullable
    public static String getAppFilesDirPath(@Nullable Context context) {
        if (!TextUtils.isEmpty(sCustomAppFilesPath)) {
            return sCustomAppFilesPath;
        }
        if (context == null) {
            return null;
        }
        File filesDir = context.getExternalFilesDir(null);
        if (filesDir == null) {
            filesDir = context.getFilesDir();
        }
        return filesDir.getAbsolutePath() + File.separator + APP_FILES_DIR;
    }

    @Nullable
    public static String getDownloadDirPath(@Nullable Context context) {
        String appFilesDir = getAppFilesDirPath(context);
        return appFilesDir == null ? null : appFilesDir + File.separator + DOWNLOAD_DIR;
    }

    @Nullable
    public static String getBookFilesPath(@Nullable Context context, int bookId) {
        String appFilesDir = getAppFilesDirPath(context);
        return appFilesDir == null ? null : appFilesDir + File.separator + bookId;
    }

    @Nullable
    public static String getBookAudioConfigPath(@Nullable Context context, int bookId) {
        String bookFiles = getBookFilesPath(context, bookId);
        return bookFiles == null ? null : bookFiles + File.separator + BOOK_AUDIO_CONFIG;
    }

    @Nullable
    public static String getFingerAudioConfigPath(@Nullable Context context, int bookId) {
        String bookFiles = getBookFilesPath(context, bookId);
        return bookFiles == null ? null : bookFiles + File.separator + FINGER_AUDIO_CONFIG;
    }
}
