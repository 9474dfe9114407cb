/*
 * ImageView lays out and scales the page bitmap, and the point is then drawn on top after mapping
 * it through the view's image matrix, so it stays on the same image pixel whatever the scaleType.
 */
package com.solvevex.huiben.view.ratio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Finger debug view of the recognised page image with the latest finger point, given in page
 * image pixels. May be fed from any thread.
 */
public class FingerDebugImageView extends ImageView {

    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile float[] point;

    public FingerDebugImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointPaint.setColor(Color.RED);
    }

    public void setBitmap(Bitmap bitmap) {
        // A new page clears the old point at once, while the bitmap itself is applied on the UI
        // thread through post.
        point = null;
        post(() -> setImageBitmap(bitmap));
    }

    public void drawPoint(float x, float y) {
        point = new float[]{x, y};
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] p = point;
        if (p == null || getDrawable() == null) {
            return;
        }
        float[] mapped = {p[0], p[1]};
        getImageMatrix().mapPoints(mapped);
        // The image matrix leaves out padding, so the padding offset is added after mapping.
        canvas.drawCircle(mapped[0] + getPaddingLeft(), mapped[1] + getPaddingTop(), 10, pointPaint);
    }
}
