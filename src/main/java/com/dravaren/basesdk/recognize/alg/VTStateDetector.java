package com.dravaren.basesdk.recognize.alg;

import java.io.ByteArrayOutputStream;

/**
 * Plain Java stand-in for the maker's native frame-state detector, which is not part of this
 * project. It compares the luma (Y plane) of the ROI of consecutive NV21 frames by the share of
 * pixels that changed, and cuts the ROI out as a greyscale baseline JPEG for the upload.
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
        sWidth = roiW;
        sHeight = roiH;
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
     * @return the ROI of the frame as a greyscale JPEG of getWidth() x getHeight() pixels
     */
    public byte[] detectGetImage(byte[] nv21, int width, int height) {
        int[] roi = clipRoi(width, height);
        sWidth = roi[2];
        sHeight = roi[3];
        return encodeGrayJpeg(nv21, width, roi[0], roi[1], roi[2], roi[3], JPEG_QUALITY);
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

    // ------------------------- baseline JPEG, one grey component -------------------------

    private static final int[] ZIGZAG = {
            0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
            12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
            35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
            58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};

    /**
     * Luminance quantisation table of ITU T.81 Annex K, natural order.
     */
    private static final int[] LUMA_QUANT = {
            16, 11, 10, 16, 24, 40, 51, 61,
            12, 12, 14, 19, 26, 58, 60, 55,
            14, 13, 16, 24, 40, 57, 69, 56,
            14, 17, 22, 29, 51, 87, 80, 62,
            18, 22, 37, 56, 68, 109, 103, 77,
            24, 35, 55, 64, 81, 104, 113, 92,
            49, 64, 78, 87, 103, 121, 120, 101,
            72, 92, 95, 98, 112, 100, 103, 99};

    /**
     * Standard luminance Huffman tables of ITU T.81 Annex K: code counts per length 1-16, then
     * the values.
     */
    private static final int[] DC_BITS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] DC_VALS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static final int[] AC_BITS = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
    private static final int[] AC_VALS = {
            0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
            0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
            0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
            0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
            0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
            0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
            0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
            0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
            0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
            0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
            0xf9, 0xfa};

    /**
     * COS[u][x] = C(u) / 2 * cos((2x + 1) u pi / 16), so the 2-D DCT is COS * block * COS^T.
     */
    private static final double[][] COS = new double[8][8];

    static {
        for (int u = 0; u < 8; u++) {
            double cu = u == 0 ? Math.sqrt(0.5) : 1.0;
            for (int x = 0; x < 8; x++) {
                COS[u][x] = cu / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
    }

    /**
     * Encodes the w x h area at (x0, y0) of the Y plane (row length stride) as a baseline JPEG.
     */
    private static byte[] encodeGrayJpeg(byte[] y, int stride, int x0, int y0, int w, int h, int quality) {
        int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
        int[] quant = new int[64];
        for (int i = 0; i < 64; i++) {
            quant[i] = Math.max(1, Math.min(255, (LUMA_QUANT[i] * scale + 50) / 100));
        }
        int[][] dc = huffmanCodes(DC_BITS, DC_VALS);
        int[][] ac = huffmanCodes(AC_BITS, AC_VALS);

        ByteArrayOutputStream out = new ByteArrayOutputStream(w * h / 4 + 1024);
        writeBytes(out, 0xFF, 0xD8);                                     // SOI
        writeBytes(out, 0xFF, 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0); // APP0
        writeBytes(out, 0xFF, 0xDB, 0, 67, 0);                           // DQT, table 0
        for (int k = 0; k < 64; k++) {
            out.write(quant[ZIGZAG[k]]);
        }
        writeBytes(out, 0xFF, 0xC0, 0, 11, 8, h >> 8, h & 0xff, w >> 8, w & 0xff, 1, 1, 0x11, 0); // SOF0
        writeBytes(out, 0xFF, 0xC4, 0, 2 + 17 + DC_VALS.length + 17 + AC_VALS.length); // DHT
        writeTable(out, 0x00, DC_BITS, DC_VALS);
        writeTable(out, 0x10, AC_BITS, AC_VALS);
        writeBytes(out, 0xFF, 0xDA, 0, 8, 1, 1, 0x00, 0, 63, 0);         // SOS

        BitWriter bits = new BitWriter(out);
        double[] block = new double[64];
        double[] tmp = new double[64];
        int lastDc = 0;
        for (int by = 0; by < h; by += 8) {
            for (int bx = 0; bx < w; bx += 8) {
                // Edge blocks repeat the last row and column.
                for (int r = 0; r < 8; r++) {
                    int row = y0 + Math.min(by + r, h - 1);
                    for (int c = 0; c < 8; c++) {
                        int col = x0 + Math.min(bx + c, w - 1);
                        block[r * 8 + c] = (y[row * stride + col] & 0xff) - 128;
                    }
                }
                // Rows, then columns.
                for (int r = 0; r < 8; r++) {
                    for (int u = 0; u < 8; u++) {
                        double s = 0;
                        for (int x = 0; x < 8; x++) {
                            s += COS[u][x] * block[r * 8 + x];
                        }
                        tmp[r * 8 + u] = s;
                    }
                }
                int[] coef = new int[64];
                for (int u = 0; u < 8; u++) {
                    for (int v = 0; v < 8; v++) {
                        double s = 0;
                        for (int r = 0; r < 8; r++) {
                            s += COS[v][r] * tmp[r * 8 + u];
                        }
                        coef[v * 8 + u] = (int) Math.round(s / quant[v * 8 + u]);
                    }
                }

                int diff = coef[0] - lastDc;
                lastDc = coef[0];
                int cat = category(diff);
                bits.write(dc[0][cat], dc[1][cat]);
                bits.write(magnitudeBits(diff, cat), cat);
                int run = 0;
                for (int k = 1; k < 64; k++) {
                    int value = coef[ZIGZAG[k]];
                    if (value == 0) {
                        run++;
                        continue;
                    }
                    while (run > 15) {
                        bits.write(ac[0][0xF0], ac[1][0xF0]);                // ZRL
                        run -= 16;
                    }
                    cat = category(value);
                    int symbol = (run << 4) | cat;
                    bits.write(ac[0][symbol], ac[1][symbol]);
                    bits.write(magnitudeBits(value, cat), cat);
                    run = 0;
                }
                if (run > 0) {
                    bits.write(ac[0][0x00], ac[1][0x00]);                    // EOB
                }
            }
        }
        bits.flush();
        writeBytes(out, 0xFF, 0xD9);                                     // EOI
        return out.toByteArray();
    }

    /**
     * @return {codes, lengths}, each indexed by the symbol
     */
    private static int[][] huffmanCodes(int[] counts, int[] vals) {
        int[][] table = new int[2][256];
        int code = 0;
        int k = 0;
        for (int len = 1; len <= 16; len++) {
            for (int i = 0; i < counts[len - 1]; i++) {
                table[0][vals[k]] = code++;
                table[1][vals[k]] = len;
                k++;
            }
            code <<= 1;
        }
        return table;
    }

    private static int category(int value) {
        int abs = Math.abs(value);
        int cat = 0;
        while (abs > 0) {
            cat++;
            abs >>= 1;
        }
        return cat;
    }

    /**
     * Negative values are sent as value - 1 in cat bits (ones' complement).
     */
    private static int magnitudeBits(int value, int cat) {
        return value < 0 ? (value - 1) & ((1 << cat) - 1) : value;
    }

    private static void writeTable(ByteArrayOutputStream out, int classAndId, int[] counts, int[] vals) {
        out.write(classAndId);
        for (int count : counts) {
            out.write(count);
        }
        for (int val : vals) {
            out.write(val);
        }
    }

    private static void writeBytes(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }

    /**
     * Entropy-coded segment writer: most significant bit first, 0xFF followed by a stuffed 0x00.
     */
    private static class BitWriter {
        private final ByteArrayOutputStream mOut;
        private int mBuffer = 0;
        private int mCount = 0;

        BitWriter(ByteArrayOutputStream out) {
            mOut = out;
        }

        void write(int value, int length) {
            for (int i = length - 1; i >= 0; i--) {
                mBuffer = (mBuffer << 1) | ((value >> i) & 1);
                if (++mCount == 8) {
                    emit();
                }
            }
        }

        /**
         * Pads the last byte with ones.
         */
        void flush() {
            while (mCount != 0) {
                write(1, 1);
            }
        }

        private void emit() {
            mOut.write(mBuffer);
            if (mBuffer == 0xFF) {
                mOut.write(0);
            }
            mBuffer = 0;
            mCount = 0;
        }
    }
}
