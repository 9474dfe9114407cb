/*
 * Decodes each JPEG on the caller's thread, then stores the bitmap and point in volatile fields
 * and asks for a redraw with postInvalidate. onDraw reads each field once into a local, so a
 * concurrent update cannot change them mid-draw. Null or undecodable data is ignored and the
 * previous image stays.
 */
package com.solvevex.huiben.view.ratio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Finger debug view of the uploaded camera frame (JPEG), fitted into the view at its own aspect
 * ratio, with an optional finger point in frame pixels. May be fed from any thread.
 */
public class AspectRatioFrameView extends View {

    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dst = new RectF();
    private volatile Bitmap frame;
    private volatile float[] point;

    public AspectRatioFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointPaint.setColor(Color.RED);
    }

    /**
     * Stores a null point, so any earlier point disappears with this frame.
     */
    public void drawFrame(byte[] frame) {
        update(frame, null);
    }

    public void drawFrame(byte[] frame, float x, float y) {
        update(frame, new float[]{x, y});
    }

    private void update(byte[] jpeg, float[] point) {
        if (jpeg == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return;
        }
        this.frame = bitmap;
        this.point = point;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = frame;
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Fit-inside scaling: the smaller ratio wins and the image is centred. For example, a
        // 640x480 frame in a 1000x500 view scales by 500/480 ≈ 1.04 to about 667x500, leaving
        // about 167 px on each side.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float left = (getWidth() - bitmap.getWidth() * scale) / 2;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2;
        dst.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, dst, null);
        float[] p = point;
        if (p != null) {
            // The point is in frame pixels, so it goes through the same scale and offset as the
            // image.
            canvas.drawCircle(left + p[0] * scale, top + p[1] * scale, 10, pointPaint);
        }
    }
}
