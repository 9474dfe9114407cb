/*
 * Turns camera frames into recognition uploads and routes the server's answers to callbacks.
 * recognizeFrame runs VTStateDetector on each frame under a lock, and VTAlgorithmContext picks an
 * upload type from the frame state plus one-shot device and server states. startRecognize then
 * crops and posts the image with its parameters. handleBrsResult records success or failure for
 * the next frame and stores location data, book id and the per-book finger switch; handleFdsResult
 * maps a detected finger point through the native locator. setupParams must run first, since
 * frames are ignored until a detector exists.
 */
package com.dravaren.basesdk.recognize;

import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.dravaren.basesdk.VTBaseConfigure;
import com.dravaren.basesdk.api.BookInfoCallback;
import com.dravaren.basesdk.api.FingerDebugCallback;
import com.dravaren.basesdk.api.FingerDetectCallback;
import com.dravaren.basesdk.api.RecognizeCallback;
import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.basesdk.login.info.LoginInfoStore;
import com.dravaren.basesdk.network.VTNetworkProxy;
import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.basesdk.recognize.alg.LocNativeAPI;
import com.dravaren.basesdk.recognize.alg.Point2f;
import com.dravaren.basesdk.recognize.alg.VTAlgorithmContext;
import com.dravaren.basesdk.recognize.alg.VTStateDetector;
import com.dravaren.basesdk.utils.DeviceUtils;

import java.util.HashMap;

public class RecognizePresenterImpl implements IRecognizePresenter {
    private static final String TAG = "RecognizePresenterImpl";

    public static final boolean DEBUG_SAVE_FRAME = false;
    private final static String OCR_DEBUG_PATH = Environment.getExternalStorageDirectory().getPath() + "/ocr-debug";

    // raw data
    private byte[] mLocBuff;

    private VTStateDetector mDetector;

    private RecognizeCallback mRecognizeCb;
    private FingerDebugCallback mFingerDebugCb;
    private FingerDetectCallback mFingerDetectCb;

    private final Object lock = new Object();
    private int mOCRFlag = 0;
    /**
     * These three switches and VTBaseConfigure.fingerDdEnable must all be true for
     * isSupportFinger. setupParams overwrites the license and device switches, and a successful
     * result with book info overwrites the book switch.
     */
    private boolean mLicenseFingerDdSwitch = true;
    private boolean mDeviceFingerDdSwitch = false;
    private boolean mBookFingerDdSwitch = true;
    /**
     * Raised by reRecognize and consumed by the next processed frame, which becomes device state 2
     * for that one decision.
     */
    private boolean mReRecognizeFlag = false;
    /**
     * Sent as bookId on uploads; it stays -1 until setupBookId runs or a recognized page supplies
     * one.
     */
    private int mBookId = -1;
    private int mManualBookId = -1; // 手动指定id用户调试

    // flow
    private VTAlgorithmContext mAlgorithmContext = new VTAlgorithmContext();
    private int mBrsRecognizeState = 1;  //1: default  2:fail  4:success
    private int mDeviceState = 1;
    private int mPreviewWidth;
    private int mPreviewHeight;

    private LocNativeAPI mLocNativeAPI = new LocNativeAPI();

    /**
     * Safe to call again: the detector and its ROI are created only once, while preview size,
     * switches and the native locator are refreshed on every call.
     */
    @Override
    public void setupParams() {
        mPreviewWidth = DeviceConfig.getPreviewWidth();
        mPreviewHeight = DeviceConfig.getPreviewHeight();

        mLicenseFingerDdSwitch = LoginInfoStore.isFingerReadEnable();
        mDeviceFingerDdSwitch = DeviceConfig.isSupportFinger();

        if (mDetector == null) {
            mDetector = new VTStateDetector(DeviceConfig.getRoiX(),
                DeviceConfig.getRoiY(),
                DeviceConfig.getRoiWidth(),
                DeviceConfig.getRoiHeight());
        }
        mLocNativeAPI.init(DeviceConfig.getCloudParams(), DeviceConfig.getImageParams(DeviceConfig.DEVICE_ID_DEFAULT),
            mPreviewWidth, mPreviewHeight);
    }

    @Override
    public void init() { }

    @Override
    public void exit() {}

    @Override
    public void setupBookId(int bookId) {
        mBookId = bookId;
    }

    @Override
    public void setupManualBookId(int manualBookId) {
        mManualBookId = manualBookId;
        // The next frame's decision then sees device state 2, and the manual id rides on the next
        // upload that follows.
        reRecognize();
    }

    @Override
    public boolean isSupportFinger() {
        return mLicenseFingerDdSwitch && mDeviceFingerDdSwitch
            && mBookFingerDdSwitch && VTBaseConfigure.fingerDdEnable;
    }

    @Override
    public void setRecognizeCallback(RecognizeCallback callback) {
        mRecognizeCb = callback;
    }

    @Override
    public void setFingerDebugCb(FingerDebugCallback callback) {
        mFingerDebugCb = callback;
    }

    @Override
    public void setFingerDetectCallback(FingerDetectCallback callback) {
        mFingerDetectCb = callback;
    }

    @Override
    public void recognizeFrame(byte[] frame) {
        // The lock keeps the state reads and resets below from interleaving with response handlers
        // that set mBrsRecognizeState; startRecognize also runs while it is held.
        synchronized (lock) {
            if (mDetector != null) {
                final int dstate = mDetector.detectFrame(frame, mPreviewWidth, mPreviewHeight);

                if (mReRecognizeFlag) {
                    mDeviceState = 2;
                    mReRecognizeFlag = false;
                }

                // After this decision both state fields go back to 1, so a server failure, a
                // success or a re-recognize request affects only the next frame processed.
                int uploadFlag = mAlgorithmContext.getUploadDst(dstate, mDeviceState, mBrsRecognizeState);

                // reset
                mDeviceState = 1;
                mBrsRecognizeState = 1;

                // Type 2 (fs) returns without uploading when finger reading is off, and type 3
                // (brs with fs) falls back to 1 (only ocr). A frame typed 3 while the current book
                // has resourceType 1, for example, uploads as 1.
                switch (uploadFlag) {
                    case 2: // fs
                        if (!isSupportFinger()) {
                            return;
                        }
                        break;
                    case 3: // brs with fs
                        if (!isSupportFinger()) {
                            uploadFlag = 1;
                        }
                        break;
                    case 0: // no upload
                        break;
                    case 1: // only ocr
                        break;
                    default:
                        break;
                }

                if (uploadFlag != 0) {
                    startRecognize(frame, uploadFlag, dstate);
                }
            }
        }
    }

    @Override
    public void getBookInfo(String bookId, BookInfoCallback callback) {
        VTNetworkProxy.instance().getBookInfoRx(bookId).subscribe(new BaseObserver<BookInfoEntity>() {
            @Override
            protected void onSuccess(BaseEntity<BookInfoEntity> t, long costMills) {
                if (callback != null) {
                    callback.onGetBookSuccess(t.getData());
                }
            }

            @Override
            protected void onFailure(int code, String msg) {
                if (callback != null) {
                    callback.onGetBookFail(code, msg);
                }
            }
        });
    }

    @Override
    public void reRecognize() {
        mReRecognizeFlag = true;
    }

    @Override
    public int[] getAvailableFDFrameIndexes(float[][] fsPoints, int[] frameIds, float scale, float scaleAvg) {
        return mLocNativeAPI.getAvailableFDFrameIndexes(fsPoints, frameIds, scale, scaleAvg);
    }

    // start time of the latest request; older responses are ignored
    static long startRequestTime;

    /**
     * The uploaded image is the detector's crop of the frame, and its size comes from
     * VTStateDetector's static getters rather than from the preview size.
     */
    private void startRecognize(byte[] frame, int type, int dstate) {
        // ------------------ upload start ----------------
        final byte[] imageData = mDetector.detectGetImage(frame, mPreviewWidth, mPreviewHeight);

        int width = VTStateDetector.getWidth();
        int height = VTStateDetector.getHeight();

        // Recomputed here, so a type 3 that was downgraded to 1 is always sent with doLocation
        // false.
        final boolean doLocation = isSupportFinger();
        FingerDebugCallback fingerDebugCb = mFingerDebugCb;
        if (fingerDebugCb != null) fingerDebugCb.onImageData(imageData);

        // upload param
        final HashMap<String, String> httpParams = new HashMap<>();

        // upload
        httpParams.put("dstate", "" + dstate);
        httpParams.put("doLocation", String.valueOf(doLocation));
        httpParams.put("device", DeviceUtils.getDeviceBrand());
        httpParams.put("index", "" + type);
        httpParams.put("imageRows", "" + height);
        httpParams.put("imageCols", "" + width);

        // A manual id is used once: it goes out with bookIdFrom=1 and is then cleared.
        // setupManualBookId(42), for example, sends bookId=42 on the next upload, and later
        // uploads send mBookId again.
        if (mManualBookId != -1) {
            httpParams.put("bookId", "" + mManualBookId);
            httpParams.put("bookIdFrom", "1");
            mManualBookId = -1;
        } else {
            httpParams.put("bookId", "" + mBookId);
        }

        uploadImage(imageData, httpParams);

    }

    private void uploadImage(final byte[] imageData, final HashMap<String, String> params) {

        // The stamp is static, so a newer upload from any instance makes older responses in every
        // instance be ignored.
        startRequestTime = System.currentTimeMillis();
        VTNetworkProxy.instance().recognizeImageRx(params, imageData).subscribe(new BaseObserver<RecognizeEntity>() {
            @Override
            protected void onSuccess(BaseEntity<RecognizeEntity> t, long take) {
                if (getStartAtMillis() < startRequestTime) {
                    // 忽略比较慢到达的回调
                    return;
                }

                RecognizeEntity data = t.getData();

                // Server results are handled first so that the location buffer used by
                // handleFdsResult is already updated from this same response.
                handleBrsResult(data.getBrs(), take);

                if (data.getBrs() != null && data.getBrs().getCode() != 0) {
                    FingerDebugCallback fingerDebugCb = mFingerDebugCb;
                    if (fingerDebugCb != null) fingerDebugCb.onRecognizeFail(data.getBrs().getCode(), imageData);
                }

                // fingerRead
                int type = Integer.parseInt(params.get("index"));
                // An only-OCR upload carries no finger result, so the debug callback gets the
                // image and current location buffer with no points.
                if (type == 1) {
                    FingerDebugCallback fingerDebugCb = mFingerDebugCb;
                    if (fingerDebugCb != null) fingerDebugCb.onFingerPoint(imageData, type, mLocBuff, null, null);
                }

                handleFdsResult(data.getFds(), take, imageData, type);
            }

            @Override
            protected void onFailure(int code, String msg) {
                if (getStartAtMillis() < startRequestTime) {
                    // 忽略比较慢到达的回调
                    return;
                }
                // Marks the server state as failed for the next frame's decision; under the lock,
                // so a frame's reset cannot overwrite it.
                synchronized (lock) { mBrsRecognizeState = 2; }
                if (mRecognizeCb != null) {
                    mRecognizeCb.onRecognizeFail(code, msg);
                }
            }
        });
    }

    /**
     * A non-zero code means failure: it sets state 2 and skips every update below, so mBookId, the
     * location buffer and the finger switch keep their earlier values.
     */
    private void handleBrsResult(RecognizeEntity.BrsBean brs, long costMs) {
        if (brs == null) return;

        if (brs.getCode() != 0) {
            synchronized (lock) { mBrsRecognizeState = 2; }
            // A failed result that still holds a successful prediction first reports the category
            // under BOOK_PREDICT, then sends a second failure with the server's code and message.
            String bookPrediction = getBookPrediction(brs);
            if (bookPrediction != null && mRecognizeCb != null) {
                mRecognizeCb.onRecognizeFail(RecognizeCode.BOOK_PREDICT, bookPrediction);
            }

            if (mRecognizeCb != null) {
                mRecognizeCb.onRecognizeFail(brs.getCode(), brs.getMsg());
            }

            return;
        }
        synchronized (lock) { mBrsRecognizeState = 4; }

        updateLocInfo(brs);
        updateRecType(brs);
        updateBookFingerDdSwitch(brs);

        FingerDebugCallback fingerDebugCb = mFingerDebugCb;

        RecognizeEntity.BrsBean.DataBean data = brs.getData();
        if (data != null && data.getPage() != null) {
            // The recognized page's book id replaces mBookId, so later uploads send it as bookId.
            mBookId = data.getPage().getBookId();
            if (fingerDebugCb != null) fingerDebugCb.onRecognize(mBookId, data.getPage().getPageId(), data.getPage().getImageId());
        }

        if (mRecognizeCb != null) {
            mRecognizeCb.onRecognizeSuccess(brs, costMs);
        }
    }

    /**
     * Finger detection succeeds with code 200 rather than 0, and state 1 is normal. With code 200
     * and state 2, for example, the debug callback gets onFingerFail(2) and the detect callback
     * gets FINGER_DETECT_STATE_MUTIL with "multiple fingers".
     */
    private void handleFdsResult(RecognizeEntity.FdsBean fds, long costMs, byte[] imageData, int type) {
        if (fds == null) return;

        if (fds.getCode() != 200) {
            if(mFingerDetectCb != null) {
                mFingerDetectCb.onFingerDetectFail(fds.getCode(), fds.getMsg());
            }

            return;
        }

        FingerDebugCallback fingerDebugCb = mFingerDebugCb;
        if (fds.getState() != 1) {
            if (fingerDebugCb != null) fingerDebugCb.onFingerFail(fds.getState());
            // A type 3 upload still gives the debug view the image and location buffer, with no
            // points.
            if (type == 3) {
                FingerDebugCallback fingerDebugCB = mFingerDebugCb;
                if (fingerDebugCB != null) fingerDebugCB.onFingerPoint(imageData, type, mLocBuff, null, null);
            }
        }

        if (fds.getState() == 2) {
            // 多指
            if(mFingerDetectCb != null) {
                mFingerDetectCb.onFingerDetectFail(RecognizeCode.FINGER_DETECT_STATE_MUTIL, RecognizeCode.FINGER_DETECT_STATE_MUTIL_MSG);
            }

            return;
        } else if (fds.getState() != 1) {
            if(mFingerDetectCb != null) {
                mFingerDetectCb.onFingerDetectFail(RecognizeCode.FINGER_DETECT_STATE_ERROR, RecognizeCode.FINGER_DETECT_STATE_ERROR_MSG);
            }

            return;
        }

        final RecognizeEntity.FdsBean.PredictionBean pd = fds.getPrediction();

        if (pd != null) {
            float x = pd.getX();
            float y = pd.getY();

            Point2f[] point2ft = {new Point2f(x, y)};
            // A point is mapped only once some successful result has supplied location data; until
            // then a detected point is dropped without any callback.
            if (mLocBuff != null) {
                Point2f[] point2fs = mLocNativeAPI.locPoint(point2ft);
                FingerDebugCallback debugCb = mFingerDebugCb;
                FingerDetectCallback detectCb = mFingerDetectCb;
                if (debugCb != null) debugCb.onFingerPoint(imageData, type, mLocBuff, point2ft, point2fs);

                if (detectCb != null) {
                    detectCb.onFingerDetectSuccess(point2ft, point2fs);
                }
            }
        }
    }

    /**
     * Returns the category only when data and predict exist and the prediction succeeded;
     * otherwise it returns null and no BOOK_PREDICT callback is sent.
     */
    @Nullable
    private String getBookPrediction(RecognizeEntity.BrsBean brs) {
        RecognizeEntity.BrsBean.DataBean data = brs.getData();
        if (data == null) {
            return null;
        }

        RecognizeEntity.BrsBean.DataBean.PredictBean predict = data.getPredict();
        if (predict == null) {
            return null;
        }

        if (!predict.isSuccess()) {
            return null;
        }

        return predict.getCategory();
    }

    private void updateLocInfo(RecognizeEntity.BrsBean brs) {
        RecognizeEntity.BrsBean.DataBean data = brs.getData();
        if (data == null) {
            return;
        }

        String locationData = data.getLocationData();
        if (locationData != null) {
            // The decoded bytes are kept for debug callbacks and as the sign that mapping is
            // possible, and they are also unpacked into the native locator.
            mLocBuff = Base64.decode(locationData, Base64.DEFAULT);
            mLocNativeAPI.locUnpack(mLocBuff);
        }
    }

    private void updateRecType(RecognizeEntity.BrsBean brs) {
    }

    /**
     * The switch changes only on a successful result that includes book info; otherwise the last
     * book's setting stays in force.
     */
    private void updateBookFingerDdSwitch(RecognizeEntity.BrsBean brs) {
        RecognizeEntity.BrsBean.DataBean data = brs.getData();
        if (data == null) {
            return;
        }

        RecognizeEntity.BrsBean.DataBean.BookBean book = data.getBook();
        if (book == null) {
            return;
        }

        // resourceType 为 1 时不支持手指识别
        mBookFingerDdSwitch = book.getResourceType() != 1;
    }

}
