/*
 * Holds a single boolean that both clicks and setOpened change, and each change calls invalidate
 * so onDraw repaints the colour and thumb side. setOpened does not run the click listener, so code
 * can set the state without firing it.
 */
package com.solvevex.huiben.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn as a track and a thumb. A click toggles it before the click listener runs,
 * so the listener reads the new state from isOpened().
 */
public class SwitchButtonView extends View {

    private static final int COLOR_OPENED = Color.parseColor("#4CD964");
    private static final int COLOR_CLOSED = Color.parseColor("#CCCCCC");

    private boolean opened;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    @Override
    public boolean performClick() {
        setOpened(!opened);
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight();
        float w = getWidth();
        // The radius is half the height, so the track has round ends and the thumb, at 80% of that
        // radius, is centred vertically. For example, a 100x40 view puts the thumb centre at x=20
        // when off and x=80 when on.
        float radius = h / 2;
        rect.set(0, 0, w, h);
        paint.setColor(opened ? COLOR_OPENED : COLOR_CLOSED);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(opened ? w - radius : radius, radius, radius * 0.8f, paint);
    }
}
