/*
 * dispatchTouchEvent sees every gesture first and tells ProtectEyeModuleUtils about each
 * finger-down. While canMove is false, the intercept and touch overrides return false, so the
 * pager never scrolls but its children still get their events.
 */
package com.solvevex.huiben.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solvevex.huiben.utils.ProtectEyeModuleUtils;

/**
 * Main pager: swiping can be switched off, and every touch on it wakes the protect-eye overlay.
 */
public class AutoViewPager extends ViewPager {

    private boolean canMove = true;
    private View viewBg;

    public AutoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    /**
     * The protect-eye overlay that a touch restores.
     */
    public void setViewBg(View viewBg) {
        this.viewBg = viewBg;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is used, so each gesture triggers one call rather than one per move
        // event.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Null is passed when the view's context is not itself an Activity, for example a
            // wrapped context.
            Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
            ProtectEyeModuleUtils.getInstance().touchWindow(activity, viewBg);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canMove && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canMove && super.onTouchEvent(ev);
    }
}
