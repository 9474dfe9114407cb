package com.dravaren.basesdk.recognize.alg;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

/**
 * Plain Java stand-in for the maker's native frame-state detector, which is not part of this
 * project. It compares the luma (Y plane) of the ROI of consecutive NV21 frames by the share of
 * pixels that changed, and cuts the ROI out as a JPEG for the upload.
 * <p>
 * States of detectFrame (sent as dstate and read by VTAlgorithmContext.getUploadDst):
 * 0 first frame, 1 moving, 2 settled with a large change against the last settled frame (a new
 * page or book), 3 settled with a small change (a hand or finger), 4 still since it settled.
 */
public class VTStateDetector {
    public static final int STATE_NONE = 0;
    public static final int STATE_MOVING = 1;
    public static final int STATE_SETTLED_NEW = 2;
    public static final int STATE_SETTLED_CHANGED = 3;
    public static final int STATE_STILL = 4;

    /**
     * A pixel whose luma (0-255) differs by more than this has changed.
     */
    private static final int PIXEL_THRESHOLD = 24;
    /**
     * Changed pixels, per mille of the ROI, above which two consecutive frames count as moving.
     */
    private static final int MOVE_PER_MILLE = 5;
    /**
     * Changed pixels, per mille, above which a settled frame counts as a new page.
     */
    private static final int PAGE_PER_MILLE = 300;
    /**
     * Every SAMPLE_STEP-th pixel of every SAMPLE_STEP-th row is compared.
     */
    private static final int SAMPLE_STEP = 2;
    private static final int JPEG_QUALITY = 90;

    /**
     * Size of the image detectGetImage makes: the ROI, clipped to the frame.
     */
    private static int sWidth;
    private static int sHeight;

    private final int mRoiX;
    private final int mRoiY;
    private final int mRoiW;
    private final int mRoiH;

    private byte[] mLastSamples;
    private byte[] mSettledSamples;
    private boolean mSettled = false;

    public VTStateDetector(int roiX, int roiY, int roiW, int roiH) {
        mRoiX = roiX;
        mRoiY = roiY;
        mRoiW = roiW;
        mRoiH = roiH;
    }

    public static int getWidth() {
        return sWidth;
    }

    public static int getHeight() {
        return sHeight;
    }

    /**
     * @return the state of this frame against the frames before (STATE_*)
     */
    public int detectFrame(byte[] nv21, int width, int height) {
        int[] roi = clipRoi(width, height);
        int cols = (roi[2] + SAMPLE_STEP - 1) / SAMPLE_STEP;
        int rows = (roi[3] + SAMPLE_STEP - 1) / SAMPLE_STEP;
        byte[] samples = new byte[cols * rows];
        for (int r = 0; r < rows; r++) {
            int rowStart = (roi[1] + r * SAMPLE_STEP) * width + roi[0];
            for (int c = 0; c < cols; c++) {
                samples[r * cols + c] = nv21[rowStart + c * SAMPLE_STEP];
            }
        }

        byte[] last = mLastSamples;
        mLastSamples = samples;
        if (last == null || last.length != samples.length) {
            mSettled = false;
            return STATE_NONE;
        }
        if (changedPerMille(samples, last) > MOVE_PER_MILLE) {
            mSettled = false;
            return STATE_MOVING;
        }
        if (mSettled) {
            return STATE_STILL;
        }
        mSettled = true;
        byte[] settled = mSettledSamples;
        mSettledSamples = samples;
        if (settled == null || settled.length != samples.length
                || changedPerMille(samples, settled) > PAGE_PER_MILLE) {
            return STATE_SETTLED_NEW;
        }
        return STATE_SETTLED_CHANGED;
    }

    /**
     * @return the ROI of the frame as a JPEG of getWidth() x getHeight() pixels
     */
    public byte[] detectGetImage(byte[] nv21, int width, int height) {
        int[] roi = clipRoi(width, height);
        Rect rect = new Rect(roi[0], roi[1], roi[0] + roi[2], roi[1] + roi[3]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // NV21 compression rounds the rectangle to even edges, in place
        new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(rect, JPEG_QUALITY, out);
        sWidth = rect.width();
        sHeight = rect.height();
        return out.toByteArray();
    }

    /**
     * @return {x, y, width, height} of the ROI inside a frame of the given size
     */
    private int[] clipRoi(int width, int height) {
        int x = Math.max(0, Math.min(mRoiX, width - 1));
        int y = Math.max(0, Math.min(mRoiY, height - 1));
        int w = Math.max(1, Math.min(mRoiW, width - x));
        int h = Math.max(1, Math.min(mRoiH, height - y));
        return new int[]{x, y, w, h};
    }

    private static int changedPerMille(byte[] a, byte[] b) {
        long changed = 0;
        for (int i = 0; i < a.length; i++) {
            if (Math.abs((a[i] & 0xff) - (b[i] & 0xff)) > PIXEL_THRESHOLD) {
                changed++;
            }
        }
        return (int) (changed * 1000 / Math.max(1, a.length));
    }
}
