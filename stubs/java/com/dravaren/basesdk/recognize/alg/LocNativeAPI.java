package com.dravaren.basesdk.recognize.alg;

import com.dravaren.basesdk.common.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain Java stand-in for the maker's native location library, which is not part of this project.
 * <p>
 * The location data of a recognition (Base64-decoded by the caller) is the UTF-8 JSON
 * {"pageWidth": W, "pageHeight": H, "quad": [x0, y0, x1, y1, x2, y2, x3, y3]}: the page's corners
 * top-left, top-right, bottom-right, bottom-left in pixels of the uploaded image, and the page's
 * size in its own units (those of the finger-audio frames). Points map between the two through the
 * perspective transform of the unit square onto the quad.
 */
public class LocNativeAPI {
    private static final String TAG = "LocNativeAPI";

    private float mPageWidth;
    private float mPageHeight;
    /**
     * Maps (u, v, 1) of the unit page square to homogeneous uploaded-image coordinates; null
     * without valid location data.
     */
    private double[] mPageToImage;
    private double[] mImageToPage;

    /**
     * The stand-in needs none of the cloud or image parameters, nor the preview size.
     *
     * @return 0
     */
    public int init(String cloudParams, String imageParams, int previewW, int previewH) {
        return 0;
    }

    /**
     * Replaces the location of the page with the given data.
     *
     * @return 0, or -1 if the data is not valid (no location is then known)
     */
    public synchronized int locUnpack(byte[] locationData) {
        mPageToImage = null;
        mImageToPage = null;
        LocationData data;
        try {
            data = new Gson().fromJson(new String(locationData, Charset.forName("UTF-8")), LocationData.class);
        } catch (JsonParseException e) {
            LogUtils.e(TAG, "locUnpack: " + e.getMessage());
            return -1;
        }
        if (data == null || data.quad == null || data.quad.length != 8
                || data.pageWidth <= 0 || data.pageHeight <= 0) {
            return -1;
        }
        double[] m = squareToQuad(data.quad);
        double[] inverse = m == null ? null : invert(m);
        if (inverse == null) {
            return -1;
        }
        mPageWidth = data.pageWidth;
        mPageHeight = data.pageHeight;
        mPageToImage = m;
        mImageToPage = inverse;
        return 0;
    }

    /**
     * @param rawPoints points in pixels of the uploaded image
     * @return the same points in page units; copies of rawPoints without location data
     */
    public synchronized Point2f[] locPoint(Point2f[] rawPoints) {
        Point2f[] points = new Point2f[rawPoints.length];
        for (int i = 0; i < rawPoints.length; i++) {
            if (mImageToPage == null) {
                points[i] = new Point2f(rawPoints[i].x, rawPoints[i].y);
                continue;
            }
            double[] uv = apply(mImageToPage, rawPoints[i].x, rawPoints[i].y);
            points[i] = new Point2f((float) (uv[0] * mPageWidth), (float) (uv[1] * mPageHeight));
        }
        return points;
    }

    /**
     * @param fsPoints each frame's points {x0, y0, x1, y1, ...}, in page units divided by scale
     * @param frameIds the id of each frame
     * @param scale    multiplies fsPoints into page units
     * @param scaleAvg not used by the stand-in
     * @return the ids of the frames lying wholly inside the uploaded image; none without location
     * data
     */
    public synchronized int[] getAvailableFDFrameIndexes(float[][] fsPoints, int[] frameIds, float scale, float scaleAvg) {
        List<Integer> available = new ArrayList<>();
        if (mPageToImage != null) {
            int width = VTStateDetector.getWidth();
            int height = VTStateDetector.getHeight();
            for (int i = 0; i < fsPoints.length && i < frameIds.length; i++) {
                boolean inside = fsPoints[i] != null && fsPoints[i].length >= 2;
                for (int k = 0; inside && k + 1 < fsPoints[i].length; k += 2) {
                    double[] xy = apply(mPageToImage, fsPoints[i][k] * scale / mPageWidth,
                            fsPoints[i][k + 1] * scale / mPageHeight);
                    inside = xy[0] >= 0 && xy[0] <= width && xy[1] >= 0 && xy[1] <= height;
                }
                if (inside) {
                    available.add(frameIds[i]);
                }
            }
        }
        int[] result = new int[available.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = available.get(i);
        }
        return result;
    }

    /**
     * Perspective transform of (0,0), (1,0), (1,1), (0,1) onto the quad, as a row-major 3x3
     * matrix (Heckbert); null for a degenerate quad.
     */
    private static double[] squareToQuad(float[] q) {
        double x0 = q[0], y0 = q[1], x1 = q[2], y1 = q[3], x2 = q[4], y2 = q[5], x3 = q[6], y3 = q[7];
        double dx1 = x1 - x2, dx2 = x3 - x2, dx3 = x0 - x1 + x2 - x3;
        double dy1 = y1 - y2, dy2 = y3 - y2, dy3 = y0 - y1 + y2 - y3;
        double den = dx1 * dy2 - dx2 * dy1;
        if (den == 0) {
            return null;
        }
        double g = (dx3 * dy2 - dx2 * dy3) / den;
        double h = (dx1 * dy3 - dx3 * dy1) / den;
        return new double[]{
                x1 - x0 + g * x1, x3 - x0 + h * x3, x0,
                y1 - y0 + g * y1, y3 - y0 + h * y3, y0,
                g, h, 1};
    }

    private static double[] invert(double[] m) {
        double a = m[0], b = m[1], c = m[2], d = m[3], e = m[4], f = m[5], g = m[6], h = m[7], i = m[8];
        double det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
        if (det == 0) {
            return null;
        }
        return new double[]{
                (e * i - f * h) / det, (c * h - b * i) / det, (b * f - c * e) / det,
                (f * g - d * i) / det, (a * i - c * g) / det, (c * d - a * f) / det,
                (d * h - e * g) / det, (b * g - a * h) / det, (a * e - b * d) / det};
    }

    private static double[] apply(double[] m, double x, double y) {
        double w = m[6] * x + m[7] * y + m[8];
        return new double[]{(m[0] * x + m[1] * y + m[2]) / w, (m[3] * x + m[4] * y + m[5]) / w};
    }

    /**
     * Gson target of the location data.
     */
    private static class LocationData {
        private float pageWidth;
        private float pageHeight;
        private float[] quad;
    }
}
