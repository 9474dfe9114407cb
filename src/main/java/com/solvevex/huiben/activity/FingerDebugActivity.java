/*
 * Shows fingertip point-reading debug views for the recognition SDK. The activity registers itself
 * as the SDK's finger debug callback in onResume and clears it in onStop. Camera frames are drawn
 * on fvUpload. Each recognition result loads the book's finger audio JSON config and draws that
 * page's preview image, with the page's frame rectangles, into ivNormal. Finger point callbacks
 * plot the first absolute point on the camera frame and the first relative point on the preview.
 * While the save checkbox is checked, the static SAVE_DEBUG flag makes the failure and finger
 * callbacks write images and location data under loc-debug.
 */
package com.solvevex.huiben.activity;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.api.FingerDebugCallback;
import com.dravaren.basesdk.common.utils.BitmapUtils;
import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.basesdk.recognize.RecognizeCode;
import com.dravaren.basesdk.recognize.alg.Point2f;
import com.dravaren.vtbrsdk.model.audio.FingerAudioBean;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.dravaren.vtbrsdk.utils.ShapeUtils;
import com.solvevex.huiben.R;
import com.solvevex.huiben.utils.LogUtils;
import com.solvevex.huiben.utils.ScreenUtil;
import com.solvevex.huiben.view.ratio.AspectRatioFrameView;
import com.solvevex.huiben.view.ratio.FingerDebugImageView;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.AutoSizeConfig;

public class FingerDebugActivity  extends BRBaseActivity implements FingerDebugCallback, View.OnClickListener {

    private static final String TAG = FingerDebugActivity.class.getSimpleName();
    private AspectRatioFrameView fvUpload;
    private FingerDebugImageView ivNormal;
    private TextView tvState;

    /**
     * A value of -1 means no book or page is shown yet, so the first onRecognize always differs
     * and loads or draws.
     */
    private int mBookId = -1;
    private int mPageId = -1;

    /**
     * The %s is filled with the image id, so id "img7" gives the file previewimage/img7.jpg under
     * external storage.
     */
    private static final String PREVIEW_PICS_PATH = Environment.getExternalStorageDirectory().getPath() + "/previewimage/%s.jpg";
    private static final String LOC_DEBUG_PATH = Environment.getExternalStorageDirectory().getPath() + "/loc-debug/";
    @Nullable
    private FingerAudioBean mFingerAudioBean;
    private final Object recognizeLock = new Object();
    private String mImageId = "";
    private CheckBox cbFingerSave;
    /**
     * This flag is public and static, so it is not tied to this instance. initView and onClick set
     * it from the checkbox.
     */
    public static boolean SAVE_DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_finger_debug);
        // In landscape, AutoSize is told not to base its scaling on width.
        if (ScreenUtil.isLand(this)) {
            AutoSizeConfig.getInstance().setBaseOnWidth(false);
        }
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is set here and cleared in onStop, so a stopped activity receives no
        // further debug callbacks from the SDK.
        VTBaseSDKManager.getInstance().setFingerDebugCb(this);

        if (isInitSuccess()) {
            mVTBRSDKManager.openCamera();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        VTBaseSDKManager.getInstance().setFingerDebugCb(null);

    }

    private void initView() {
        fvUpload = (AspectRatioFrameView) findViewById(R.id.fv_upload);
        ivNormal = (FingerDebugImageView) findViewById(R.id.fv_normal);
        tvState = (TextView) findViewById(R.id.tv_state);

        cbFingerSave = (CheckBox) findViewById(R.id.cb_save);
        cbFingerSave.setOnClickListener(this);

        // The flag starts from the checkbox state given by the layout, since no click has happened
        // yet.
        SAVE_DEBUG = cbFingerSave.isChecked();
    }

    @Override
    protected void startApp() {
        mVTBRSDKManager.openCamera();
        // Any audio still playing is stopped before recognition starts on the opened camera.
        mVTBRSDKManager.stopAllAudio();
        mVTBRSDKManager.startRecognize();
    }

    @Override
    protected void changeUI(int index, int type) {

    }

    @Override
    public void onImageData(byte[] data) {
        fvUpload.drawFrame(data);
    }

    /**
     * 识别结果
     *
     * @param bookId  书籍id
     * @param pageId  书籍页的id
     * @param imageId 识别ID，与识别大图的名称一致
     */
    @Override
    public void onRecognize(int bookId, int pageId, String imageId) {
        // recognizeLock serialises recognition callbacks, so the book config load and the page preview
        // redraw for one result finish before the next result is compared.
        synchronized (recognizeLock) {
            if (mBookId != bookId) {
                // On failure mBookId is left unchanged, so the next result for the same book tries
                // the load again.
                boolean bookObtained = loadFingerAudioConfig(bookId);
                if (!bookObtained) {
                    return;
                }
                mBookId = bookId;
                // The page is reset so the new book's preview is drawn even when its page id
                // matches the last book's page id.
                mPageId = -1;
            }

            // The preview is redrawn only on a page or book change. mPageId is set before the bitmap
            // is built, so a failed decode is not retried until another page is seen.
            if (mPageId != pageId) {
                mPageId = pageId;
                String fileName = String.format(PREVIEW_PICS_PATH, imageId);
                LogUtils.d(TAG, "fileName=" + fileName);
                // getPageFrames returns null when there is no config, no matching page, or no
                // usable frames.
                Bitmap bitmap = BitmapUtils.drawBmpWithRectList(fileName, getPageFrames(pageId));
                if (bitmap != null) {
                    ivNormal.setBitmap(bitmap);
                }
            }

            mImageId = imageId;
        }
    }

    @Override
    public void onRecognizeFail(int errCode, byte[] image) {
        // With saving off, failed frames are dropped without any disk access.
        if (!SAVE_DEBUG) {
            return;
        }
        // The file name is the millisecond timestamp, "_fail_" and the error code, for example
        // "<millis>_fail_5.jpg".
        FileUtils.saveFile(image, LOC_DEBUG_PATH,  System.currentTimeMillis() + "_fail_"+ errCode + ".jpg");
    }

    /**
     * 指尖点读结果
     *
     * @param state          当前状态
     * @param absolutePoints 绝对点阵列
     * @param relativePoints 相对点阵列
     */
    @Override
    public void onFingerPoint(byte[] image, int state,byte[] locationData,
                              Point2f[] absolutePoints,
                              Point2f[] relativePoints) {
        saveDebugFile(image, state, locationData, absolutePoints, relativePoints);

        // Only the first point of each array is drawn and logged.
        if (absolutePoints != null) {
            LogUtils.i(TAG, "absolutePoints[0]=" + absolutePoints[0]);
            fvUpload.drawFrame(image, absolutePoints[0].x, absolutePoints[0].y);
        }
        if (relativePoints != null) {
            LogUtils.i(TAG, "relativePoints[0]=" + relativePoints[0]);
            ivNormal.drawPoint(relativePoints[0].x, relativePoints[0].y);
        }

    }

    /**
     * 指尖点读失败
     *
     * @param state 当前状态，2 表示多指
     */
    @Override
    public void onFingerFail(int state) {
        String tip = "";

        // The multi-finger state is shown as text meaning "multiple fingers". Any other state is
        // shown as its number.
        if (state == RecognizeCode.FINGER_DETECT_STATE_MUTIL) {
            tip += "state: " + "多" + "指";
        } else {
            tip += "state: " + state;
        }
        tvState.setText(tip);
    }


    private void saveDebugFile(byte[] image, int state, byte[] locationData, Point2f[] absolutePoints, Point2f[] relativePoints) {

        if (!SAVE_DEBUG) {
            return;
        }

        // Runs on a new thread so disk writes stay off the callback thread. It reads mImageId
        // without recognizeLock, so the prefix can carry an image id from a later recognition than the
        // frame being saved.
        new Thread(() -> {
            String preffix = System.currentTimeMillis() + "_" + mImageId;
            // State 1 writes the _brs pair, state 3 writes _brs&fds with the points added when
            // present, and state 2 writes _fds. Any other state writes nothing. For example,
            // prefix "1000_img7" with state 2, absolute (12.5, 30.0) and relative (0.1, 0.2) gives
            // "1000_img7_fds_sx_12.5_sy_30.0_dx_0.1_dy_0.2.jpg".
            if (state == 1) {
                FileUtils.saveFile(locationData, LOC_DEBUG_PATH, preffix + "_brs.loc");
                FileUtils.saveFile(image, LOC_DEBUG_PATH, preffix + "_brs.jpg");
            } else if (state == 3) {
                FileUtils.saveFile(locationData, LOC_DEBUG_PATH, preffix + "_brs&fds.loc");

                String points = "";
                if (absolutePoints != null) {
                    points = "_sx_" + absolutePoints[0].x + "_sy_" + absolutePoints[0].y + "_dx_" + relativePoints[0].x + "_dy_" + relativePoints[0].y;
                }
                FileUtils.saveFile(image, LOC_DEBUG_PATH, preffix + "_brs&fds" + points + ".jpg");

            } else if (state == 2) {
                FileUtils.saveFile(locationData, LOC_DEBUG_PATH, preffix + "_fds.loc");
                FileUtils.saveFile(image, LOC_DEBUG_PATH, preffix + "_fds_sx_" + absolutePoints[0].x + "_sy_" + absolutePoints[0].y
                        + "_dx_" + relativePoints[0].x + "_dy_" + relativePoints[0].y + ".jpg");
            }
        }).start();

    }

    /**
     * Returns false when there is no path, no file, or an IOException while reading, and true
     * otherwise.
     */
    public boolean loadFingerAudioConfig(int bookId) {
        String jsonPath = PathUtils.getFingerAudioConfigPath(this, bookId);
        if (jsonPath == null) {
            return false;
        }
        File jsonFile = new File(jsonPath);
        if (!jsonFile.exists()) {
            return false;
        }
        LogUtils.d(TAG, "finger json path: " + jsonFile.getAbsolutePath());
        // The bean is cleared before parsing, so an IOException leaves no config rather than the
        // previous book's. An early return above keeps the old bean.
        mFingerAudioBean = null;
        try (JsonReader reader = new JsonReader(new FileReader(jsonFile))) {
            Gson gson = new Gson();
            mFingerAudioBean = gson.fromJson(reader, FingerAudioBean.class);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e(TAG, "exception: " + e.getMessage());
            return false;
        }
        return true;
    }

    private List<Rect> getPageFrames(int pageId) {
        if (mFingerAudioBean == null) {
            return null;
        }
        // The first page whose id matches is used. If no page matches, the result is null.
        for (FingerAudioBean.PagesBean pageInfo : mFingerAudioBean.getPages()) {
            if (pageInfo.getPageId() != pageId) {
                continue;
            }
            return getRectFromFrames(pageInfo.getFrames());
        }
        return null;
    }


    private List<Rect> getRectFromFrames(List<FingerAudioBean.PagesBean.FramesBean> frames) {
        // An empty frame list yields null, not an empty list, and BitmapUtils receives that null.
        if (frames == null || frames.size() == 0) {
            return null;
        }
        List<Rect> rects = new ArrayList<Rect>();
        for (int i = 0; i < frames.size(); i++) {
            FingerAudioBean.PagesBean.FramesBean.PositionBean positionBean = frames.get(i).getPosition();
            // One frame without a position makes the whole page return null, discarding rectangles
            // already collected.
            if (positionBean == null) {
                return null;
            }
            List<FingerAudioBean.Shape> shapes = positionBean.getShape();

            if (shapes == null || shapes.size() == 0) {
                continue;
            }
            // The first two shape points are treated as opposite corners. For example, (10.7,
            // 20.2) and (110.9, 80.0) become Rect(10, 20, 110, 80), because the int casts
            // truncate. Frames whose shapes fail isRect are skipped.
            if (ShapeUtils.isRect(shapes.get(0), shapes.get(1))) {
                Rect rect = new Rect((int) shapes.get(0).getX(), (int) shapes.get(0).getY(),
                        (int) shapes.get(1).getX(), (int) shapes.get(1).getY());
                rects.add(rect);
            }
        }
        return rects;
    }

    @Override
    public void onClick(View v) {
        // Each click on the save checkbox copies its new checked state into SAVE_DEBUG. Saves that
        // are already queued still run.
        if (v.getId() == R.id.cb_save) {
            LogUtils.d(TAG, "cb_save: " + cbFingerSave.isChecked());

            SAVE_DEBUG = cbFingerSave.isChecked();
        }
    }
}
