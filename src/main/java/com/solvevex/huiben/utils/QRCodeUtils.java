/*
 * Renders text as a QR code bitmap with the zxing writer, colouring the centres of the two top
 * finder patterns red, the bottom-left one blue and all other dark modules black. The module size
 * in pixels comes from a separate encode of the same content plus the quiet zone, and the finder
 * centres are placed from the left edge of the drawn code. A WriterException is printed and the
 * method returns null.
 */
package com.solvevex.huiben.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.HashMap;
import java.util.Map;

public class QRCodeUtils {
    private static final String TAG = QRCodeUtils.class.getSimpleName();
    /**
     * 生成二维码图片，宽度为0时使用默认大小，高度为0时与宽度相同
     * @param context
     * @param content
     * @param width
     * @param height
     * @return
     */
    public static Bitmap generateBitmap(Context context, String content, int width, int height) {
        if (width == 0 && context != null) {
            width= ScreenUtil.dip2px(context, 400);
        }
        if (height == 0) {
            height = width;
        }
        LogUtils.e(TAG, "generateBitmap: "+width +"\t" + height);
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Map<EncodeHintType, String> hints = new HashMap<EncodeHintType, String>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            // 先自己调用编码器获取位矩阵的模块数，用于计算单块宽度
            int myQRCodeWidth = Encoder.encode(content,ErrorCorrectionLevel.L,hints).getMatrix().getWidth() +8;  // 由于生成二维码有白边，而我们虚拟二维码也有白边，所以加大宽度
            BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            int outSideBlack = 0xff000000;
            // RGB_565 has no alpha channel, so this light colour ends up as opaque white.
            int white = 0x00ffffff;
            int redColor = 0xffFF0000;
            int blue = 0xff0084E8;
            // The left offset is reused as the top offset, which holds because the code is centred
            // in a square image.
            int startX = bitMatrix.getEnclosingRectangle()[0]; // 二维码左上角的x坐标
            // Integer division, e.g. 400 px / 29 modules = 13 px per module.
            int singleRectWidth = width / myQRCodeWidth; // 单块的宽度

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Boxes from module 2 to module 5 off a code edge cover the centre of a
                    // 7-module finder pattern: top-left and top-right become red, bottom-left
                    // blue, and that last box measures y from width, relying on height equalling
                    // width.
                    if (bitMatrix.get(x, y)) {
                        // 如果是定位点，则颜色设为红色
                        if ((x >= startX + singleRectWidth*2 && x <= startX + singleRectWidth*5 && y >= startX + singleRectWidth*2 && y <= startX + singleRectWidth*5 )
                        || (x >= width - startX - singleRectWidth*5 && x <= width - startX - singleRectWidth*2 && y >= startX + singleRectWidth*2 && y <= startX + singleRectWidth*5)) {
                            pixels[y * width + x] = redColor;
                        } else if ((x >= startX + singleRectWidth*2 && x <= startX + singleRectWidth*5 && y >= width - startX - singleRectWidth*5 && y <= width - startX - singleRectWidth*2)){
                            pixels[y * width + x] = blue;
                        }
                        else {
                            pixels[y * width + x] = outSideBlack;
                        }
                    } else {
                        // 按原样设定点颜色
                        pixels[y * width + x] = white;
                    }
                }
            }

            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
