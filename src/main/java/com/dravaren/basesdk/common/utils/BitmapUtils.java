/*
 * Static helpers that convert between bytes, camera frames and Bitmaps, rotate or flip a Bitmap,
 * and draw markers onto a mutable Bitmap. Each method works only on its own arguments, with no
 * shared state.
 */
package com.dravaren.basesdk.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

public class BitmapUtils {
    public static final int DEGREES_0 = 0;
    public static final int DEGREES_90 = 90;
    public static final int DEGREES_180 = 180;
    public static final int DEGREES_270 = 270;

    public static final int FLIP_NONE = 0;
    public static final int FLIP_VERTICAL = 1;
    public static final int FLIP_HORIZONTAL = 2;

    /**
     * Bytes转Bitmap
     */
    public static Bitmap bytes2Bitmap(byte[] data) {
        // Returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Returns raw pixels in the bitmap's own config, with no header or size; example: 640x480 in
     * ARGB_8888 gives 640*480*4 = 1,228,800 bytes.
     */
    public static byte[] bitmap2BytesWithByteBuff(Bitmap bmp){
        // byte count of this bmp
        int bmpSize = bmp.getByteCount();
        ByteBuffer buff = ByteBuffer.allocate(bmpSize);
        bmp.copyPixelsToBuffer(buff);
        return buff.array();
    }

    /**
     * 将bitmap按照一定角度，进行旋转和翻转
     * @param bitmap
     * @param angle
     * @param flipType
     *
     */
    public static Bitmap rotateAndFlipBitmap(Bitmap bitmap, float angle, int flipType){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Rotation is posted first, so the flip mirrors the already rotated image; an unknown
        // flipType behaves like FLIP_NONE.
        matrix.postRotate(angle);
        switch (flipType){
            // 不处理
            case FLIP_NONE:
                break;
            case FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            case FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            default:
                break;
        }
        // The result is a new bitmap with filtering on; a 90 or 270 degree turn swaps its width
        // and height.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * draw point in the bmp
     * @param bitmap
     * @param x
     * @param y
     * @param radius
     */
    public static void drawPoint(Bitmap bitmap, float x, float y, int radius){
        // Draws straight into the given bitmap, which must be mutable for the Canvas to accept it.
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        canvas.drawCircle(x, y, radius, paint);
    }


    /**
     * Expects an NV21 frame of width*height*3/2 bytes, e.g. 460,800 for 640x480; returns null if
     * any step throws.
     */
    public static Bitmap camPreviewData2Bitmap(byte[] data, int width, int height){

        YuvImage yuvImage = null;
        ByteArrayOutputStream baos = null;
        Bitmap bmp = null;
        try {
            yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            baos = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);// JPG图片的质量[0-100],100最高
            byte[] jdata = baos.toByteArray();
            BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
            // RGB_565 takes two bytes per pixel, half of ARGB_8888, and has no alpha.
            bitmapFatoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.length, bitmapFatoryOptions);
        } catch (Exception ex) {
            LogUtils.e("Sys", "Error:" + ex.getMessage());
        }finally {
            IOUtils.close(baos);
        }
        return bmp;
    }

    /**
     * Returns null when the path does not exist or the image cannot be decoded, and the undrawn
     * copy when rectList is null.
     */
    public static Bitmap drawBmpWithRectList(String imgPath, List<Rect> rectList){
        File file = new File(imgPath);
        if(file.exists()){
            Bitmap bm = null;
            try {
                // The decoded bitmap is copied as mutable ARGB_8888 so that drawRectangle can draw
                // on it.
                bm = BitmapFactory.decodeFile(imgPath).copy(Bitmap.Config.ARGB_8888, true);
                if(rectList == null){
                    return bm;
                }
                for (Rect rect : rectList) {
                    drawRectangle(bm, rect);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            return bm;
        }
        return null;
    }

    /**
     * Draws only the outline, 3 pixels wide, into the given mutable bitmap.
     */
    public static void drawRectangle(Bitmap bitmap, Rect rect){
        // canvas
        Canvas canvas = new Canvas(bitmap);
        // material painting
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        // draw rect
        canvas.drawRect(rect, paint);
    }

}
